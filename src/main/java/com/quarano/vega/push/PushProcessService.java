/*
 * Receives Firebase push messages and turns each into app work: starting call services, fetching
 * offline messages, handling missed calls or waking the web client. Messages arrive through
 * onStartCommand and go into a ReplaySubject. The service binds to VegaService in onCreate and
 * subscribes only once that connection is up, so messages that arrived earlier are replayed and
 * every handler can use vegaService. Running work is tracked as random process ids in a silent
 * list and a foreground list. The first foreground id raises a low-priority notification, and when
 * both lists are empty the service releases and unbinds VegaService and stops itself.
 */
package com.quarano.vega.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.groupcalls.CallPushPayload;
import com.quarano.vega.groupcalls.janus.VideoRoomService;
import com.quarano.vega.groupcalls.p2p.P2PCallService;
import com.quarano.vega.service.VegaServiceCapturer;
import com.quarano.vega.utils.NotificationUtils;
import com.quarano.vega.utils.WakeLock;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.webclient.WebClientService;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import rx.Observer;
import rx.subjects.ReplaySubject;

/**
 * Implements VegaServiceCapturer so that VegaService can be held through capture in
 * onServiceConnected and given back through release in stopProcessing.
 */
public class PushProcessService extends Service implements VegaServiceCapturer {

    public static final String TAG = "PushProcessService";

    /**
     * The TYPE_ values share the dispatch switch with the NOTIFICATION_TYPE_ values but carry an
     * encrypted "payload" field instead of plain fields.
     */
    public static final String TYPE_VEGA_CALL = "SVEGACall";
    public static final String TYPE_VEGA_HANGUP_CALL = "SVEGAHangupCall";

    public static final String NOTIFICATION_TYPE_CONTACT_REGISTERED = "VEGAContactRegistered";
    public static final String NOTIFICATION_TYPE_INCOMING_CALL = "VEGAIncomingCall";
    public static final String NOTIFICATION_TYPE_NEW_MESSAGE = "VEGANewMessage";
    public static final String NOTIFICATION_TYPE_MISSED_CALL = "VEGAMissedCall";
    public static final String NOTIFICATION_TYPE_WEB_WAKEUP = "VEGAWebWakeup";

    /**
     * These keys name fields in the push data and are also reused as Intent extra names for the
     * group call services.
     */
    public static final String PARAM_NOTIFICATION = "notification";
    public static final String PARAM_CONTACT = "contact";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_CALLER = "caller";
    public static final String PARAM_SESSION_ID = "sessionId";
    public static final String PARAM_SESSION_TIMESTAMP = "sessionTimestamp";
    public static final String PARAM_VIDEO = "video";
    public static final String PARAM_CHAT = "chat";
    public static final String PARAM_MESSAGE_ID = "messageID";
    public static final String PARAM_REASON = "reason";
    public static final String PARAM_PAYLOAD = "payload";
    public static final String PARAM_TYPE = "type";

    /**
     * Null until the connection is made, and set back to null on disconnect, on destroy and once
     * every process has finished.
     */
    private VegaService vegaService;

    /**
     * A ReplaySubject buffers every message, so those pushed before VegaService is bound reach the
     * subscriber created in onServiceConnected.
     */
    private ReplaySubject<RemoteMessage> subscription = ReplaySubject.create();

    /**
     * Synchronized lists, so that adds and removes made from different threads are serialized on
     * each list.
     */
    private List<String> silentProcesses = Collections.synchronizedList(new ArrayList<String>());
    private List<String> foregroundProcesses = Collections.synchronizedList(new ArrayList<String>());


    /* Task fetching offline messages after a push */
    public MessageReceivedPushTask messageReceivedPushTask = null;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected");
            VegaService.Binder binder = (VegaService.Binder) service;
            vegaService = binder.getService();
            // Registers this service with VegaService. The matching release happens in
            // stopProcessing once no process is left.
            vegaService.capture(PushProcessService.this);
            subscription.subscribe(new Observer<RemoteMessage>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                @Override
                public void onNext(final RemoteMessage message) {
                    Log.d(TAG, "From: " + message.getFrom());
                    Log.d(TAG, "Push message received: " + message.getData());
                    // Messages without a notification field are dropped here, and no process is
                    // registered for them.
                    if( !message.getData().containsKey(PARAM_NOTIFICATION) ) {
                        Log.w(TAG, "Unknown Push type received.");
                        return;
                    }

                    switch( message.getData().get(PARAM_NOTIFICATION) ) {

                        case NOTIFICATION_TYPE_CONTACT_REGISTERED:
                            // Registered as silent so no notification is shown. The id goes to the
                            // task, and the catch stops it here only when building the task, its
                            // foreground step or its launch throws.
                            String processId = startProcessing(false);

                            try {
                                ContactRegisteredAsyncTask task = new ContactRegisteredAsyncTask(PushProcessService.this, vegaService,
                                        message.getData().get(PARAM_CONTACT), message.getData().get(PARAM_NAME), processId);

                                // Runs the foreground step on the calling thread before the
                                // background part is put on the shared thread pool.
                                task.doForegroundTask(getApplicationContext());

                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } catch(Exception e) {
                                Crashlytics.logException(e);
                                Log.e(TAG, e.getMessage(), e);

                                stopProcessing(processId, false);
                            }
                            break;

                        case NOTIFICATION_TYPE_INCOMING_CALL:
                            // The plain push's name field is passed as the third argument, which
                            // startIncomingDirectCall calls sessionType.
                            startIncomingDirectCall(message.getData().get(PARAM_CALLER),
                                    message.getData().get(PARAM_SESSION_ID),
                                    message.getData().get(PARAM_NAME));

                            break;

                        case NOTIFICATION_TYPE_NEW_MESSAGE:
                            // Both keys must be present, but their values are not read: the task
                            // fetches all pending offline messages rather than this one message.
                            if( message.getData().containsKey(PARAM_CHAT) && message.getData().containsKey(PARAM_MESSAGE_ID) ) {
                                startOfflineMessagesProcessing(vegaService);
                            } else {
                                Log.w(TAG, "Unknown Push Message received: " + message.getData());
                            }
                            break;

                        case NOTIFICATION_TYPE_MISSED_CALL:
                            processMissedCallPush(message.getData().get(PARAM_SESSION_ID), message.getData().get(PARAM_REASON));
                            break;

                        case NOTIFICATION_TYPE_WEB_WAKEUP:
                            try {
                                // Starts WebClientService with the wakeupPush flag. No process is
                                // registered, and a failure is only logged.
                                Intent webClientIntent = new Intent(vegaService, WebClientService.class);
                                webClientIntent.putExtra("wakeupPush", true);
                                vegaService.startService(webClientIntent);
                            } catch(Exception e) {
                                Crashlytics.logException(e);
                                Log.w(TAG, e.getMessage(), e);
                            }
                            break;

                        case TYPE_VEGA_CALL:
                            processIncomingSecurePush(message);
                            break;

                        case TYPE_VEGA_HANGUP_CALL:
                            processHangupSecurePush(message);
                            break;

                        default:
                            Log.w(TAG, "Unknown Push type received: " + message.getData().get(PARAM_NOTIFICATION));
                            break;
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName arg0) {
            vegaService = null;
        }
    };

    /**
     * Base64-decodes the payload, decrypts it through the messenger service into a byte buffer,
     * parses the JSON into CallPushPayload, and routes by its type. Any failure, such as a missing
     * payload, bad Base64, failed decryption or bad JSON, lands in the catch. There
     * stopProcessing(null, false) removes nothing and only checks whether the service can stop.
     */
    private void processIncomingSecurePush(RemoteMessage m) {
        try {
            String encodedPayload = m.getData().get(PARAM_PAYLOAD);
            ByteArrayInputStream inEncryptedStream = new ByteArrayInputStream(Base64.decode(encodedPayload, Base64.NO_WRAP));
            ByteArrayOutputStream outDecryptedStream = new ByteArrayOutputStream();

            vegaService.getMessengerService().publicDecryptData(inEncryptedStream, outDecryptedStream, null);

            CallPushPayload callPayload = JsonUtils.gson.fromJson(outDecryptedStream.toString(), CallPushPayload.class);

            if (CallTypeEnum.JANUS_GROUP.getValue().equals(callPayload.type)) {
                if(BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls()) {

                    Intent i = new Intent(this, VideoRoomService.class);
                    i.putExtra(PARAM_CALLER, callPayload.caller);
                    i.putExtra(PARAM_TYPE, TYPE_VEGA_CALL);
                    i.putExtra(PARAM_SESSION_ID, callPayload.sessionId);
                    // A missing timestamp is sent as -1. For example, a payload without a
                    // timestamp gives the call service the extra value -1 instead of null.
                    i.putExtra(PARAM_SESSION_TIMESTAMP, callPayload.timestamp != null ? callPayload.timestamp : -1);
                    i.putExtra(PARAM_VIDEO, callPayload.video);
                    this.startService(i);
                } else {
                    Log.e(TAG, "Group calls are disabled for this build");
                    // A null id removes no process. The call only re-checks the counts, so the
                    // service stops if nothing else is running.
                    stopProcessing(null, false);
                }

            } else if (CallTypeEnum.DIRECT.getValue().equals(callPayload.type)) {
                // Direct calls take the same path as the plain incoming-call push.
                startIncomingDirectCall(callPayload.caller, callPayload.sessionId, callPayload.name);

            } else if(CallTypeEnum.P2P_GROUP.getValue().equals(callPayload.type)) {
                if(BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls()) {

                    Intent i = new Intent(this, P2PCallService.class);
                    i.putExtra(PARAM_CALLER, callPayload.caller);
                    i.putExtra(PARAM_TYPE, TYPE_VEGA_CALL);
                    i.putExtra(PARAM_SESSION_ID, callPayload.sessionId);
                    i.putExtra(PARAM_SESSION_TIMESTAMP, callPayload.timestamp != null ? callPayload.timestamp : -1);
                    i.putExtra(PARAM_VIDEO, callPayload.video);
                    this.startService(i);
                } else {
                    Log.e(TAG, "Group calls are disabled for this build");
                    stopProcessing(null, false);
                }

            } else {
                // This branch does not call stopProcessing, unlike the disabled-group-calls
                // branches.
                Log.e(TAG, "Wrong push type received: " + callPayload);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            stopProcessing(null, false);
        }
    }

    /**
     * Uses the same decode, decrypt and parse steps as processIncomingSecurePush, but ends a
     * session instead of starting one. A null type throws a NullPointerException at the first
     * equals, and the catch handles it like any other failure.
     */
    private void processHangupSecurePush(RemoteMessage m) {
        try {
            String encodedPayload = m.getData().get(PARAM_PAYLOAD);
            ByteArrayInputStream inEncryptedStream = new ByteArrayInputStream(Base64.decode(encodedPayload, Base64.NO_WRAP));
            ByteArrayOutputStream outDecryptedStream = new ByteArrayOutputStream();

            vegaService.getMessengerService().publicDecryptData(inEncryptedStream, outDecryptedStream, null);

            CallPushPayload callPayload = JsonUtils.gson.fromJson(outDecryptedStream.toString(), CallPushPayload.class);

            if (callPayload.type.equals(CallTypeEnum.JANUS_GROUP.getValue()) || callPayload.type.equals(CallTypeEnum.P2P_GROUP.getValue())) {
                if(BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls()) {


                    // The outer condition has already matched one of the two group types, so one
                    // of the branches below assigns the intent before it is used.
                    Intent i = null;

                    if(callPayload.type.equals(CallTypeEnum.JANUS_GROUP.getValue())) {
                        i = new Intent(this, VideoRoomService.class);
                    } else if(callPayload.type.equals(CallTypeEnum.P2P_GROUP.getValue())) {
                        i = new Intent(this, P2PCallService.class);
                    }

                    // The literal "hangup" replaces TYPE_VEGA_CALL as the type extra, so the same
                    // call service can tell a hangup from a new call.
                    i.putExtra(PARAM_TYPE, "hangup");
                    i.putExtra(PARAM_SESSION_ID, callPayload.sessionId);
                    i.putExtra(PARAM_SESSION_TIMESTAMP, callPayload.timestamp != null ? callPayload.timestamp : -1);

                    this.startService(i);
                } else {
                    Log.e(TAG, "Group calls are disabled for this build");
                    stopProcessing(null, false);
                }

            } else if (callPayload.type.equals(CallTypeEnum.DIRECT.getValue())) {
                // A hangup for a direct call is handled as a missed call, using the reason from
                // the decrypted payload.
                processMissedCallPush(callPayload.sessionId, callPayload.reason);

            } else {
                Log.e(TAG, "Unknown push type received " + callPayload);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            stopProcessing(null, false);
        }
    }

    /**
     * Registers a foreground process first, so the notification is up before any work starts.
     * Offline fetching is started before this id is removed. For example, with both lists empty:
     * this adds id A (size 1, notification shown), fetching adds B (size 2), removing A leaves B,
     * and the service keeps running.
     */
    private void processMissedCallPush(String sessionId, String reason) {
        String processId = startProcessing(true);

        MissedCallPushReceivedAsyncTask task = new MissedCallPushReceivedAsyncTask(PushProcessService.this, vegaService,
                sessionId, reason, processId);

        // The task runs on the shared thread pool, so this method returns without waiting for it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        /* Start looking for other messages */
        startOfflineMessagesProcessing(vegaService);

        stopProcessing(processId, true);
    }

    /**
     * Hands the call to the call service's offline connection. If that throws, the call service's
     * foreground state is stopped, with its own catch so a second failure is only logged. The
     * finally block registers nothing; it only lets the service stop when no other process is
     * running.
     */
    private void startIncomingDirectCall(String caller, String sessionId, String sessionType) {
        try {
            android.util.Log.d(TAG, "DEBAGGING startIncomingDirectCall: ");
            android.util.Log.d(TAG, "DEBAGGING startIncomingDirectCall bindOfflineConnection");
            vegaService.getCallService().bindOfflineConnection(caller, sessionId, sessionType);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.w(TAG, e.getMessage(), e);
            android.util.Log.d(TAG, "DEBBUGING startIncomingDirectCall: " + e.getMessage() );
            try {
                android.util.Log.d(TAG, "DEBBUGING startIncomingDirectCall: stopForegroundService" );
                vegaService.getCallService().stopForegroundService();
            } catch (Exception e2) {
                Crashlytics.logException(e2);
                Log.e(TAG, e2.getMessage(), e2);
            }
        } finally {
            stopProcessing(null, false);
        }
    }

    /**
     * The parameter shadows the field of the same name. Only one fetch task is created through the
     * field: while it is set, later pushes call retryNeeded on the running task instead of
     * starting a parallel fetch.
     */
    private void startOfflineMessagesProcessing(VegaService vegaService) {

        if (messageReceivedPushTask == null) {
            // Foreground, so fetching runs under the notification. The task receives the id to
            // finish it.
            String processId = startProcessing(true);

            messageReceivedPushTask = new MessageReceivedPushTask(vegaService, PushProcessService.this, processId);
            messageReceivedPushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(TAG, "Messages are already being fetched.");
            messageReceivedPushTask.retryNeeded();
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent captureIntent = new Intent(this, VegaService.class);
        // BIND_AUTO_CREATE creates VegaService if it is not already running. Incoming messages
        // wait in the subject until onServiceConnected runs.
        bindService(captureIntent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // A null intent, or one without this extra, adds nothing to the subject.
            RemoteMessage message = intent.getParcelableExtra("REMOTE_MESSAGE_KEY");
            if(message != null) {
                // Handled at once if the subscriber exists, otherwise replayed when it subscribes.
                subscription.onNext(message);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Only unbinds while still bound. stopProcessing sets vegaService to null after its own
        // unbind, so the same connection is not unbound twice here.
        if( vegaService != null ) {
            vegaService = null;
            unbindService(mConnection);
        }

        // Runs on every destroy, whether or not VegaService was still bound.
        WakeLock.disable();
    }

    /**
     * Registers a new process and returns its id, which should be used to finish the process at the end of procedure.
     * The first foreground process starts the foreground notification.
     * @param isForeground is process foreground (will be shown to user) or not
     * @return process id
     */
    public String startProcessing(boolean isForeground) {
        // A random UUID string, so ids from concurrent pushes do not collide.
        String processId = UUID.randomUUID().toString();
        android.util.Log.d(TAG, "startProcessing: is foreground = " + isForeground);
        if(isForeground) {
            foregroundProcesses.add(processId);
            // The size is checked right after the add, so only the move from zero to one
            // foreground process calls startForegroundService. A second concurrent foreground
            // process reuses the notification already shown.
            if(foregroundProcesses.size() == 1) {
                startForegroundService();
            }
        } else {
            // Silent processes never raise the notification, but they still keep the service
            // alive.
            silentProcesses.add(processId);
        }
        return processId;
    }

    /**
     * The isForeground flag must match the list the id was added to. Otherwise nothing is removed
     * and a warning is logged. A null id skips removal and only re-checks whether everything has
     * finished.
     */
    public void stopProcessing(String processId, boolean isForeground) {
        if(processId != null) {
            if(isForeground) {
                if(!foregroundProcesses.remove(processId)) {
                    Log.w(TAG, "Process with an ID was not stopped as it was not registered. Probably it was already stopped " + processId);
                }
            } else {
                if(!silentProcesses.remove(processId)) {
                    Log.w(TAG, "Process with an ID was not stopped as it was not registered. Probably it was already stopped " + processId);
                }
            }
        }

        // For example, silent size 0 plus foreground size 1 gives 1, so the service keeps running.
        // After that last id is removed, the sum is 0 and shutdown begins.
        if(silentProcesses.size()+foregroundProcesses.size() <= 0) {
            if(vegaService != null) {
                // Releases the capture while still bound, before the unbind below.
                vegaService.release(this);
            }
            Log.d(TAG, "All processes finished. Stopping.");
            if(vegaService != null) {
                unbindService(mConnection);
                vegaService = null;
            }
            // The true argument also removes the notification shown by startForegroundService.
            stopForeground(true);
            stopSelf();
        } else {
            Log.i(TAG, "Keeping the VegaService while processes still present: " + Arrays.toString(foregroundProcesses.toArray()) + ", " + Arrays.toString(silentProcesses.toArray()));
        }
    }




    /**
     * Starts foreground process with UI notification, showing the user something
     * is happening in the background.
     * This process makes sure that the VegaService will still be running.
     */
    public void startForegroundService() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

        NotificationCompat.Builder builder;

        // API 26 and later need a notification channel. It is looked up by id and created once at
        // minimum importance, with an empty description, lights, vibration and badge turned off,
        // and an empty vibration pattern.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel("background_notification_channel");

            if(channel == null) {
                channel = NotificationUtils.initChannel(notificationManager, "background_notification_channel", getApplicationContext().getString(R.string.background_process_channel), NotificationManager.IMPORTANCE_MIN, "", false, false, false, new long[0]);
            }

            builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());

        } else {
            // Before API 26 the channel id has no effect, so minimum priority is set on the
            // builder instead.
            builder = new NotificationCompat.Builder(getApplicationContext(), "background_notification_channel");

            // Set Priority for Older API Versions
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        // Not auto-cancelled and not marked ongoing. Tapping it opens MainActivity through a
        // PendingIntent with request code 0 and no flags.
        builder .setAutoCancel(false).setOngoing(false)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(getApplicationContext().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getApplicationContext().getString(R.string.checking_for_new_messages))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0));

        // Uses the fixed id 130, so a later call replaces the same notification rather than adding
        // another.
        startForeground(130, builder.build());
    }
}
