/*
 * Operations the group call layer offers its callers: access to the shared GroupCallStateModel and
 * error callbacks, media and camera toggles, answering, rejecting, leaving or reconnecting to a
 * room by jid, removing a participant, and the EGL context used for video rendering.
 */
package com.quarano.vega.groupcalls;

import com.quarano.vega.calls.controls.CallAudioFocusHelper;
import com.quarano.vega.videoroom.videoroom.ErrorCallbacks;

import org.jxmpp.jid.EntityJid;
import org.webrtc.EglBase;

public interface GroupCallService {

    GroupCallStateModel getGroupCallStateModel();

    void setErrorCallbacks(ErrorCallbacks errorCallbacks);

    void toggleMuteVideo();

    void toggleAudio();

    CallAudioFocusHelper getCallsAudioHelper();

    void switchCamera();

    boolean isRoomVideo();

    void leaveRoom();

    EglBase getEglBase();

    boolean isInCall();

    void kickParticipant(VideoRoomParticipantHolder user, boolean kick);

    void reconnect(EntityJid roomJid);

    void rejectCall();

    void answerCall();

    void muteRingtone();
}
