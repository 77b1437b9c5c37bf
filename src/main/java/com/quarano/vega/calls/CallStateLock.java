/*
 * Guards a single call slot, owned by one pair of call type and session id at a time. Each state
 * change is announced as a local broadcast with the action CALL_STATUS_BROADCAST. captureState,
 * updateState and releaseSession take or give up the slot. transitionState moves the owner's state
 * only along edges allowed by CallStateEnum. Two timestamp maps record when sessions were expired
 * or restored, and an id in the expiry map cannot capture the slot.
 */
package com.quarano.vega.calls;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.utils.logging.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallStateLock {

    public static final String PARAM_STATE = "state";
    private CallStateEnum callState = null;
    private CallHistoryEntry callHistoryEntry;
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_DETAILS = "details";

    private CallTypeEnum type = null;
    private String sessionId = null;

    /**
     * expireSession and restoreSession each remove the id from the other map on success, so an id
     * sits in at most one of them. Each single map operation is synchronized.
     */
    private Map<String, Long> sessionExpirtaion = Collections.synchronizedMap(new HashMap<String, Long>());
    private Map<String, Long> sessionRestoration = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * Overwrites state and details without any ownership check; the public methods check first.
     * Without a context nothing is broadcast. The type extra is always added, while state and
     * details extras are added only when present.
     */
    private void updateState(Context context, CallStateEnum newState, CallHistoryEntry details) {
        this.callState = newState;
        this.callHistoryEntry = details;
        if (context != null) {
            Intent intent = new Intent("CALL_STATUS_BROADCAST");
            intent.putExtra(PARAM_TYPE, type);
            if (newState != null) {
                intent.putExtra(PARAM_STATE, newState.name());
            }
            if (details != null) {
                intent.putExtra(PARAM_DETAILS, details);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Refuses an expired session id. While the current state counts as in a call, it also refuses
     * any other owner. Outside a call, any caller takes the slot, replacing an owner left in a
     * terminal state.
     */
    public boolean captureState(Context context, CallTypeEnum type, String sessionId, CallStateEnum newState, CallHistoryEntry details) {
        if (sessionExpirtaion.containsKey(sessionId)) {
            return false;
        }
        if (isInCall()) {
            if (!type.equals(this.type) || !sessionId.equals(this.sessionId)) {
                return false;
            }
        }
        this.type = type;
        this.sessionId = sessionId;
        updateState(context, newState, details);
        return true;
    }

    public boolean releaseSession(Context context, CallTypeEnum type, String sessionId) {
        return releaseSession(context, type, sessionId, null);
    }

    /**
     * Only the current owner can release, and a null session id returns false. newState defaults
     * to null, which clears the state so isInCall becomes false. The details are cleared too.
     */
    public boolean releaseSession(Context context, CallTypeEnum type, String sessionId, CallStateEnum newState) {
        if (sessionId == null) {
            return false;
        }
        if (type.equals(this.type)
                && sessionId.equals(this.sessionId)) {
            this.type = null;
            this.sessionId = null;
            updateState(context, newState, null);
            return true;
        }
        return false;
    }

    /**
     * Outside a call this behaves like captureState, including the expiry check. During a call
     * only the owner may set a state, and no transition check is made.
     */
    public boolean updateState(Context context, CallTypeEnum type, String sessionId, CallStateEnum newState, CallHistoryEntry details) {
        if (!isInCall())  {
            return captureState(context, type, sessionId, newState, details);
        }
        if (type.equals(this.type)
                && sessionId.equals(this.sessionId)) {
            updateState(context, newState, details);
            return true;
        }
        return false;
    }

    /**
     * Unlike updateState, this never captures the slot and always checks the edge table. With no
     * current state, any target is accepted. The existing details are carried into the broadcast.
     */
    public boolean transitionState(Context context, CallTypeEnum type, String sessionId, CallStateEnum newState) {
        if (type.equals(this.type)
                && sessionId.equals(this.sessionId)) {
            if (callState != null && !callState.isTransitionPossible(newState)) {
                // The exception is never thrown. It only attaches a stack trace to the log entry,
                // showing where the refused transition was requested.
                Exception exception = new Exception();
                Log.i("CallStateLock", "State transition is not possible. Aborting.", exception);
                return false;
            }
            updateState(context, newState, callHistoryEntry);
            return true;
        }
        return false;
    }

    public boolean isInCall()  {
        return callState == null ? false : callState.isInCall();
    }

    public boolean isAnsweredCall() {
        return callState == null ? false : callState.isAnsweredCall();
    }

    public CallStateEnum getCallState() {
        return callState;
    }

    public CallTypeEnum getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the state with no ownership check and no broadcast.
     */
    public void setCallState(CallStateEnum callState) {
        this.callState = callState;
    }

    /**
     * An id counts as expired when it has an expiry entry and either no restore entry or an older
     * one.
     */
    public boolean isSessionExpired(String sessionId) {
        if (!sessionExpirtaion.containsKey(sessionId)) {
            return false;
        }

        if (!sessionRestoration.containsKey(sessionId)) {
            return true;
        }

        return sessionExpirtaion.get(sessionId) > sessionRestoration.get(sessionId);
    }

    /**
     * Refuses when a later restore is recorded. With a restore at 100, an expire at 90 returns
     * false. An expire at 100 or later wins and drops the restore entry.
     */
    public boolean expireSession(String sessionId, long timestamp) {
        Long restorationTimestamp = sessionRestoration.get(sessionId);
        if (restorationTimestamp == null) {
            sessionExpirtaion.put(sessionId, timestamp);
            return true;
        }
        if (restorationTimestamp > timestamp) {
            return false;
        }
        sessionExpirtaion.put(sessionId, timestamp);
        sessionRestoration.remove(sessionId);
        return true;
    }

    /**
     * Works like expireSession in reverse: a restore older than the recorded expiry is refused.
     * With an expiry at 200, a restore at 150 fails. A restore at 200 succeeds and removes the
     * expiry, so captureState accepts the id again.
     */
    public boolean restoreSession(String sessionId, long timestamp) {
        Long expirationTimestamp = sessionExpirtaion.get(sessionId);
        if (expirationTimestamp == null) {
            sessionRestoration.put(sessionId, timestamp);
            return true;
        }
        if (timestamp < expirationTimestamp) {
            return false;
        }
        sessionRestoration.put(sessionId, timestamp);
        sessionExpirtaion.remove(sessionId);
        return true;
    }

    @Override
    public String toString() {
        return "CallStateLock{" +
                "callState=" + callState +
                ", type='" + type + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
