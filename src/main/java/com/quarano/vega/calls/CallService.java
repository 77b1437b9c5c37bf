/*
 * Declares the operations a call implementation offers to its screens. These are starting,
 * accepting and hanging up calls, toggling audio and video, switching camera and rendering video
 * into SurfaceViewRenderers. Observers learn of hangups, call starts and state changes through
 * RxJava PublishSubjects. A PublishSubject delivers only items emitted after subscription, so
 * observers must subscribe before the events they need.
 */
package com.quarano.vega.calls;

import com.quarano.vega.VegaApplication;
import com.quarano.vega.calls.controls.CallAudioFocusHelper;
import com.quarano.vega.db.model.ChatEntry;

import java.io.IOException;

import javax.security.auth.login.LoginException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.webrtc.SurfaceViewRenderer;

import rx.subjects.PublishSubject;

public interface CallService {

    void setVideoRenderer(SurfaceViewRenderer surfaceViewRenderer, SurfaceViewRenderer surfaceRemoteView, CallActivity callActivity);

    void stopForegroundService();

    boolean isBluetoothConnected();

    void resendCallingPush();

    /**
     * Declares Smack XMPP exceptions, IOException, InterruptedException and LoginException, so
     * callers must handle connection and login failures.
     */
    void bindOfflineConnection(String to, String callId, String streamId) throws SmackException, IOException, InterruptedException, XMPPException, LoginException;

    void muteRingtone();

    String getCallStateForDisplay();

    void missedCallPushReceived(String from, String callId);

    void startWaitingForCall(ChatEntry chatEntry, boolean defaultVideo, VegaApplication vegaApp, CallActivity callActivity);

    void toggleVideoStream(boolean value);
    void toggleAudioStream(boolean value);
    void switchCamera();

    PublishSubject<HangupParameters> getHangupSubscription();

    PublishSubject<Void> getStartCallSubscription();

    PublishSubject<CallStateEnum> getCallStateSubscription();

    /**
     * Returns the nested CallState type of CallServiceImpl, so callers of this method depend on
     * that class.
     */
    PublishSubject<CallServiceImpl.CallState> getCallStateChangesSubscription();

    void startCall(ChatEntry chatEntry, boolean defaultVideo);

    boolean isInCall();

    boolean isInCall(String chatJid);

    void hangupCall(HangupParameters hangupParameters);

    void destroy();

    CallServiceImpl.CallState getState();

    CallAudioFocusHelper getCallAudioFocusHelper();

    void acceptIncomingCall();

    void expireSession(String fromJid);
}
