package com.quarano.vega.preferences.lock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * App lock state. The lock is set up while "pref_lock_pattern" holds a pattern hash. Once
 * unlocked, the app stays open while any screen is in use; after the last screen is released it
 * stays open for "pref_lock_timeout" seconds more ("pref_lock_open_until"). A new process always
 * starts locked. Five wrong attempts block unlocking for five minutes.
 */
public class LockController {
    private static final int MAX_ATTEMPTS = 5;
    private static final long ATTEMPTS_BLOCK_TIME = 5 * 60 * 1000L;
    private static final int FINGERPRINT_ERROR_CANCELED = 5;

    /**
     * Set by unlock; only kept in memory, so it is lost with the process.
     */
    private static boolean unlocked;

    private CancellationSignal cancellationSignal;

    public boolean isLockSetup(Context context) {
        return prefs(context).getString("pref_lock_pattern", null) != null;
    }

    public boolean needsUnlock(Activity activity) {
        return isLockSetup(activity) && !isOpen(activity, System.currentTimeMillis());
    }

    /**
     * The first screen of a stretch is in use: an app still open at that time stays open until
     * the next release; otherwise it locks.
     */
    public void uiStart(Long uiUnlockStartTime, Context context) {
        if (isOpen(context, uiUnlockStartTime)) {
            prefs(context).edit().remove("pref_lock_open_until").apply();
        } else {
            unlocked = false;
        }
    }

    /**
     * The last screen was released: the open time now runs out after the lock timeout.
     */
    public void onServiceRelease(Long uiUnlockStartTime, Context context) {
        long now = System.currentTimeMillis();
        if (uiUnlockStartTime != null && isOpen(context, now)) {
            long timeout = Long.parseLong(prefs(context).getString("pref_lock_timeout", "0")) * 1000L;
            prefs(context).edit().putLong("pref_lock_open_until", now + timeout).apply();
        }
    }

    public void unlock(Context context) {
        unlocked = true;
        prefs(context).edit().remove("pref_lock_open_until").remove("pref_lock_wrong_attempts")
                .remove("pref_lock_blocked_until").apply();
    }

    public boolean canAttemptUnlock(Context context) {
        return prefs(context).getLong("pref_lock_blocked_until", 0) <= System.currentTimeMillis();
    }

    public void countWrongAttempt(Context context) {
        SharedPreferences prefs = prefs(context);
        int attempts = prefs.getInt("pref_lock_wrong_attempts", 0) + 1;
        if (attempts >= MAX_ATTEMPTS) {
            prefs.edit().putInt("pref_lock_wrong_attempts", 0)
                    .putLong("pref_lock_blocked_until", System.currentTimeMillis() + ATTEMPTS_BLOCK_TIME).apply();
        } else {
            prefs.edit().putInt("pref_lock_wrong_attempts", attempts).apply();
        }
    }

    public boolean isFingerprintEnabled(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return prefs(context).getBoolean("pref_lock_fingerprint_enabled", false)
                && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Listens for a finger until a result arrives or cancelFingerprintScan is called. A scan
     * cancelled that way reports nothing.
     */
    public void authenticateWithFingerprint(Context context, final FingerprintAuthenticationCallback callback) {
        cancelFingerprintScan();
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onError();
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        if (errMsgId != FINGERPRINT_ERROR_CANCELED) {
                            callback.onError(String.valueOf(errString));
                        }
                    }
                }, null);
    }

    public void cancelFingerprintScan() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private static boolean isOpen(Context context, long time) {
        return unlocked && prefs(context).getLong("pref_lock_open_until", Long.MAX_VALUE) >= time;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
