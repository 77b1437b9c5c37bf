/*
 * Keeps the CPU and Wi-Fi awake through a pair of process-wide static locks. enable creates each
 * lock on first use and acquires it, and disable releases each lock that is currently held.
 * Android wake and Wi-Fi locks are reference-counted by default, so each enable needs a matching
 * disable before a lock is actually let go. Failures in acquire or release are caught and printed
 * instead of reaching the caller.
 */
package com.quarano.vega.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLock {

    /**
     * The tag also prefixes the lock names, giving "WakeLockcpu" and "WakeLockwifi".
     */
    private static String TAG = "WakeLock";

    private static PowerManager.WakeLock cpuLock;
    private static WifiManager.WifiLock wifiLock;

    private static void  cpuPowerLockEnable (Context context) {
        // The context is only read on the first call; later calls acquire the same lock object
        // again.
        if (cpuLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "cpu");
        }

        try {
            cpuLock.acquire();

        } catch (Exception e) {
            e.printStackTrace();
        }
        com.quarano.vega.utils.logging.Log.d(TAG, "cpuPowerLockEnable");
    }

    private static void cpuPowerLockDisable() {
        try {
            if (cpuLock != null) {
                // Checking isHeld avoids releasing an unheld lock, which Android rejects with an
                // exception; a disable without a matching enable is logged as an error instead.
                if (cpuLock.isHeld()) {
                    cpuLock.release();
                    com.quarano.vega.utils.logging.Log.d(TAG, "cpuPowerLockDisable");
                } else {
                    com.quarano.vega.utils.logging.Log.e(TAG, "cpuPowerLockDisable release != acquire");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void wifiPowerLockEnable (Context context) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG + "wifi");
        }

        try {
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.quarano.vega.utils.logging.Log.d(TAG, "wifiPowerLockEnable");
    }

    private static void wifiPowerLockDisable() {
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    com.quarano.vega.utils.logging.Log.d(TAG, "wifiPowerLockDisable");
                } else {
                    com.quarano.vega.utils.logging.Log.e(TAG, "wifiPowerLockDisable release != acquire");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acquires the CPU lock first, then the Wi-Fi lock; disable releases them in the same order.
     */
    public static void enable(Context context) {
        cpuPowerLockEnable(context);
        wifiPowerLockEnable(context);
    }

    public static void disable() {
        cpuPowerLockDisable();
        wifiPowerLockDisable();
    }
}
