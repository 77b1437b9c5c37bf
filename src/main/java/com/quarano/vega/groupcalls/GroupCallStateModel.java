/*
 * Holds the observable state of a group call as LiveData: call state, flags for incoming and
 * active call, video and audio, hangup parameters, call start time and participants. Participants
 * are kept twice, in a synchronized map from bare jid to holder that is republished as a copy when
 * membership changes, and in one LiveData per bare jid for watching a single participant. Every
 * LiveData write uses postValue, so writers may run on any thread, observers receive values later
 * on the main thread, and rapid posts to one LiveData deliver only the last. reset clears the
 * state for reuse.
 */
package com.quarano.vega.groupcalls;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.quarano.vega.calls.CallStateEnum;
import com.quarano.vega.calls.HangupParameters;
import com.quarano.vega.groupcalls.janus.VideoRoomService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;

public class GroupCallStateModel {

    private MutableLiveData<CallStateEnum> callState = new MutableLiveData<>();

    /**
     * Keys are bare jids, so full jids that differ only in resource map to one participant.
     */
    private Map<EntityJid, VideoRoomParticipantHolder> participantsMap = Collections.synchronizedMap(new HashMap<>());
    private MutableLiveData<Map<EntityJid, VideoRoomParticipantHolder>> participantsLive = new MutableLiveData<>();

    /**
     * Unlike participantsMap, this is a plain HashMap without synchronization.
     */
    private Map<EntityJid, MutableLiveData<VideoRoomParticipantHolder>> participantsLiveData = new HashMap<>();
    private MutableLiveData<Boolean> inActiveCall = new MutableLiveData<>();
    private MutableLiveData<Boolean> incomingCall = new MutableLiveData<>();
    private MutableLiveData<Boolean> videoEnabled = new MutableLiveData<>();
    /**
     * Kept alongside myVideoOn so the current value can be read at once, since a posted value is
     * not visible through getValue until the main thread dispatches it.
     */
    private Boolean myVideoValue = false;
    private MutableLiveData<Boolean> myVideoOn = new MutableLiveData<>();
    private MutableLiveData<Boolean> audioOn = new MutableLiveData<>();

    private MutableLiveData<HangupParameters> hangupParameters = new MutableLiveData<>();
    private EntityJid personInvited;

    private MutableLiveData<Long> mCallStartTimeInMillis = new MutableLiveData<>();

    public MutableLiveData<CallStateEnum> getCallState() {
        return callState;
    }

    /**
     * Creates the per-participant LiveData on demand under the bare jid, so an observer can
     * subscribe before the participant is first posted and later receive what postParticipant
     * delivers.
     */
    public MutableLiveData<VideoRoomParticipantHolder> getParticipant(EntityJid jid) {
        MutableLiveData<VideoRoomParticipantHolder> liveData = participantsLiveData.get(jid.asEntityBareJid());
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            participantsLiveData.put(jid.asEntityBareJid(), liveData);
        }
        return liveData;
    }

    /**
     * The per-jid LiveData always receives the holder, but the whole-map LiveData is republished
     * only for a new jid; posting A, then A again with BUSY, fires A's LiveData twice and
     * participantsLive once.
     */
    public void postParticipant(VideoRoomParticipantHolder holder) {
        MutableLiveData<VideoRoomParticipantHolder> liveData = participantsLiveData.get(holder.jid.asEntityBareJid());
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            liveData.postValue(holder);
            participantsLiveData.put(holder.jid.asEntityBareJid(), liveData);
        } else {
            liveData.postValue(holder);
        }
        if (!participantsMap.containsKey(holder.jid.asEntityBareJid())) {
            participantsMap.put(holder.jid.asEntityBareJid(), holder);
            // A copy is posted so observers get a snapshot that later changes to the map do not
            // alter.
            participantsLive.postValue(new HashMap<>(participantsMap));
        } else {
            participantsMap.put(holder.jid.asEntityBareJid(), holder);
        }
    }

    /**
     * This is the live synchronized map, not the snapshot that participantsLive carries.
     */
    public Map<EntityJid, VideoRoomParticipantHolder> getParticipantsMap() {
        return participantsMap;
    }

    public MutableLiveData<Map<EntityJid, VideoRoomParticipantHolder>> getParticipantsLive() {
        return participantsLive;
    }

    public MutableLiveData<Boolean> getIncomingCall() {
        return incomingCall;
    }

    public MutableLiveData<Boolean> getVideoEnabled() {
        return videoEnabled;
    }

    public MutableLiveData<Boolean> getAudioOn() {
        return audioOn;
    }

    public LiveData<Boolean> getMyVideoOn() {
        return myVideoOn;
    }

    public Boolean getMyVideoValue() {
        return myVideoValue;
    }

    /**
     * The field updates immediately, while observers of myVideoOn see the value only after the
     * posted dispatch.
     */
    public void setMyVideoValue(Boolean myVideoValue) {
        this.myVideoValue = myVideoValue;
        myVideoOn.postValue(myVideoValue);
    }

    public MutableLiveData<Boolean> getInActiveCall() {
        return inActiveCall;
    }

    public MutableLiveData<HangupParameters> getHangupParameters() {
        return hangupParameters;
    }

    /**
     * Per-participant LiveData objects in participantsLiveData are kept, so existing observers
     * stay attached across a reset.
     */
    public void reset() {
        callState.postValue(null);
        participantsMap.clear();
        participantsLive.postValue(new HashMap<>());
        incomingCall.postValue(false);
        videoEnabled.postValue(false);
	myVideoOn.postValue(false);
        myVideoValue = false;
        audioOn.postValue(false);
        inActiveCall.postValue(false);
        hangupParameters.postValue(null);
        mCallStartTimeInMillis.postValue(null);
        personInvited = null;
    }

    /**
     * Builds a new instance with the same defaults as reset; call start time and personInvited
     * stay at their initial null.
     */
    public static GroupCallStateModel newReset() {
        GroupCallStateModel groupCallStateModel = new GroupCallStateModel();
        groupCallStateModel.callState.postValue(null);
        groupCallStateModel.participantsMap.clear();
        groupCallStateModel.participantsLive.postValue(new HashMap<>());
        groupCallStateModel.incomingCall.postValue(false);
        groupCallStateModel.videoEnabled.postValue(false);
        groupCallStateModel.myVideoValue = false;
        groupCallStateModel.myVideoOn.postValue(false);
        groupCallStateModel.audioOn.postValue(false);
        groupCallStateModel.inActiveCall.postValue(false);
        groupCallStateModel.hangupParameters.postValue(null);
        return groupCallStateModel;
    }

    /**
     * Empties only the participant map and publishes an empty snapshot; flags, call state and
     * per-participant LiveData are unchanged.
     */
    public void destroy() {
        participantsMap.clear();
        participantsLive.postValue(new HashMap<>());
    }

    /**
     * The holder is posted once more before its LiveData is dropped, so that participant's
     * observers receive its final state, such as a last call state.
     */
    public void removeParticipant(VideoRoomParticipantHolder holder) {
        final MutableLiveData<VideoRoomParticipantHolder> participantHolderMutableLiveData = participantsLiveData.get(holder.jid.asEntityBareJid());
        if (participantHolderMutableLiveData != null) {
            participantHolderMutableLiveData.postValue(holder);
        }
        participantsLiveData.remove(holder.jid.asEntityBareJid());
        participantsMap.remove(holder.jid.asEntityBareJid());
        participantsLive.postValue(new HashMap<>(participantsMap));
    }

    /**
     * Drops the participant without a final post to its LiveData; the jid must be bare because
     * both maps use bare-jid keys.
     */
    public void removeParticipant(EntityBareJid entityBareJid) {
        participantsLiveData.remove(entityBareJid);
        participantsMap.remove(entityBareJid);
        participantsLive.postValue(new HashMap<>(participantsMap));
    }

    public LiveData<Long> getCallStartTimeInMillis() {
        return mCallStartTimeInMillis;
    }

    /**
     * The value is logged under the VideoRoomService tag and reaches observers only after the post
     * is dispatched.
     */
    public void setCallStartTimeInMillis(long callStartTimeInMillis) {
        Log.d(VideoRoomService.class.getSimpleName(), "initial call start: " + callStartTimeInMillis);
        mCallStartTimeInMillis.postValue(callStartTimeInMillis);
    }

    public EntityJid getPersonInvited() {
        return personInvited;
    }

    public void setPersonInvited(EntityJid personInvited) {
        this.personInvited = personInvited;
    }
}
