/*
 * Keeps a bound connection to VegaService alive while any capturer or presence UI is registered
 * here, and shuts down once both lists are empty. Clients bind through the local Binder, then call
 * capture to register and release to deregister. The first captured UI marks presence online and
 * starts lock timing; releasing the last UI marks presence offline and ends it. When both lists
 * empty, a five-minute Timer, or an immediate stop after forceStop, unbinds VegaService, tells it
 * the network service is released and stops this service.
 */
package com.quarano.vega.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarano.vega.VegaService;
import com.quarano.vega.preferences.lock.LockController;
import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkService extends Service {

    public static List<PresenceCapturingUI> pendingPresenceCapturingUIList =
            Collections.synchronizedList(new ArrayList<PresenceCapturingUI>());
    public static List<VegaServiceCapturer> pendingServiceCapturers =
            Collections.synchronizedList(new ArrayList<VegaServiceCapturer>());
    /**
     * Pending shutdown countdown, null when none is scheduled; each release that empties both
     * lists cancels the earlier one before scheduling anew.
     */
    private Timer timer;
    private VegaService vegaService;
    private List<PresenceCapturingUI> presenceCapturingUIList = Collections.synchronizedList(new ArrayList<PresenceCapturingUI>());
    private List<VegaServiceCapturer> serviceCapturers = Collections.synchronizedList(new ArrayList<VegaServiceCapturer>());
    private final IBinder mBinder = new Binder();
    /**
     * Start of the current run of captured UIs; null while no UI is captured, so only the first
     * capture after an empty list sets it.
     */
    private Long uiUnlockStartTime = null;
    private LockController lockController = new LockController();
    private ServiceConnection mVegaServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof VegaService.Binder) {
                vegaService = ((VegaService.Binder) service).getService();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            vegaService = null;
        }

    };
    private boolean forceStop = false;
    private boolean vegaBound = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent bindIntent = new Intent(this, VegaService.class);
        // vegaBound records whether bindService succeeded, so onDestroy unbinds only in that case.
        vegaBound = bindService(bindIntent, mVegaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Log.d("PresenceCaptureManager", "onDestroy ");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            if (vegaBound) {
                // stopService also clears this flag, so a destroy after a timed stop does not
                // unbind a second time.
                vegaBound = false;
                vegaService = null;
                unbindService(mVegaServiceConnection);
            }
        } catch (Exception e) {
            Log.e("PresenceCaptureManager", e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public synchronized void capture(VegaServiceCapturer capturer) {
        serviceCapturers.add(capturer);
    }

    public synchronized void capture(PresenceCapturingUI pui) {
        Log.d("PresenceCaptureManager", "Ui captured: " + pui);
        if (uiUnlockStartTime == null) {
            uiUnlockStartTime = System.currentTimeMillis();
            lockController.uiStart(uiUnlockStartTime, getApplicationContext());
        }
        presenceCapturingUIList.add(pui);
        // Presence goes online only when the list grows from zero to one; if VegaService is not
        // yet connected the update is skipped.
        if (presenceCapturingUIList.size() == 1) {
            if (vegaService != null) {
                vegaService.getConnectionFactory().updatePresenceOnline();
            }
        }
    }

    public void release(VegaServiceCapturer capturer) {
        serviceCapturers.remove(capturer);
        onReleased();
    }

    private void onReleased() {
        if (serviceCapturers.isEmpty() && presenceCapturingUIList.isEmpty()) {
            Log.d("PresenceCaptureManager", "Capturers are empty. starting timer to shutdown");
            // Cancelling the earlier countdown makes the delay count from the latest moment both
            // lists became empty.
            if (timer != null){
                try{
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                catch (Exception e) {
                    Log.d("PresenceCaptureManager", e.getMessage(), e);
                }
            }
            // A forceStop request skips the delay once; clearing the flag makes later releases
            // wait again.
            if (forceStop) {
                forceStop = false;
                stopService();
                return;
            }
            timer = new Timer();
            // Fires after 5 * 60 * 1000 = 300000 ms on the timer thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        stopService();
                    } catch (Exception e) {
                        Log.e("PresenceCaptureManager", e.getMessage(), e);
                    }
                }
            }, 5 * 60 * 1000);
        } else {
            Log.d("PresenceCaptureManager", "UICapturers not empty, keeping the connection." +
                    Arrays.toString(serviceCapturers.toArray()) + "; " +
                    Arrays.toString(presenceCapturingUIList.toArray()));
        }
    }

    private synchronized void stopService() {
        // Emptiness is checked again because capture never cancels the timer; a capture during the
        // countdown is what keeps the service running.
        if (serviceCapturers.isEmpty() && presenceCapturingUIList.isEmpty()) {
            if (vegaService != null && vegaService != null) {
                vegaBound = false;
                try {
                    // Each step is guarded on its own, so a failed unbind still lets VegaService
                    // learn of the release and the service stop.
                    unbindService(mVegaServiceConnection);
                } catch (Exception e) {
                    Log.e("PresenceCaptureManager", e.getMessage(), e);
                }
                try {
                    vegaService.releaseNetworkService();
                } catch (Exception e) {
                    Log.e("PresenceCaptureManager", e.getMessage(), e);
                }
                vegaService = null;
                stopSelf();
            }
        }
    }

    public void release(PresenceCapturingUI pui) {
        Log.i("PresenceCaptureManager", "Release removed " + presenceCapturingUIList.remove(pui) +" ui: " + pui );
        if (presenceCapturingUIList.isEmpty()) {
            if (vegaService != null) {
                vegaService.getConnectionFactory().updatePresenceOffline();
            }
            // The run's start time goes to the lock controller before the reset, so the next first
            // capture starts a new run.
            lockController.onServiceRelease(uiUnlockStartTime, getApplicationContext());
            uiUnlockStartTime = null;
        }
        onReleased();
    }

    public void forceStop() {
        // Only sets a flag; the stop happens on the next release that leaves both lists empty, and
        // only while VegaService is connected.
        forceStop = true;
    }

    public class Binder extends android.os.Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }

}
