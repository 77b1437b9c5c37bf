/*
 * Defines the states of a call, each with the string resource shown to the user. It also holds a
 * table of which state may follow which, and two groupings that tell whether a call is active or
 * answered. The table lives in a static block because an enum constant's constructor arguments
 * cannot name constants declared after it. The block runs once all constants exist.
 */
package com.quarano.vega.calls;

import com.quarano.vega.R;

public enum CallStateEnum {

    WAITING_CONNECTION(R.string.connecting),
    DIALING(R.string.dialing),
    RINGING(R.string.ringing),
    ANSWERING(R.string.connecting),
    CONNECTING(R.string.connecting),
    IN_CALL(R.string.in_call),
    RECONNECTING(R.string.reconnecting),
    DECLINED(R.string.declined),
    HANGING_UP(R.string.hanging_up),
    NO_ANSWER(R.string.no_answer),
    ERROR(R.string.failure),
    BUSY(R.string.busy);

    private int stringId;
    private CallStateEnum[] possibleTransitions;

    static {
        // No other list names WAITING_CONNECTION, so once a call leaves it, the table never allows
        // a return to it.
        WAITING_CONNECTION.possibleTransitions = new CallStateEnum[]{
                WAITING_CONNECTION, DIALING, RINGING, ANSWERING, CONNECTING,
                IN_CALL, DECLINED, HANGING_UP, NO_ANSWER
        };
        DIALING.possibleTransitions = new CallStateEnum[]{
                DIALING, RINGING, ANSWERING, CONNECTING, IN_CALL,
                DECLINED, HANGING_UP, NO_ANSWER
        };
        RINGING.possibleTransitions = new CallStateEnum[]{
                DIALING, RINGING, ANSWERING, CONNECTING, IN_CALL,
                DECLINED, HANGING_UP, NO_ANSWER
        };
        ANSWERING.possibleTransitions = new CallStateEnum[]{
                DIALING, RINGING, ANSWERING, CONNECTING, IN_CALL,
                DECLINED, HANGING_UP, NO_ANSWER
        };
        CONNECTING.possibleTransitions = new CallStateEnum[]{
                DIALING, RINGING, ANSWERING, CONNECTING, IN_CALL,
                DECLINED, HANGING_UP, NO_ANSWER
        };
        // RECONNECTING is reachable only from IN_CALL. From there it can only return to IN_CALL or
        // end.
        IN_CALL.possibleTransitions = new CallStateEnum[]{
                IN_CALL, DECLINED, HANGING_UP, RECONNECTING
        };
        RECONNECTING.possibleTransitions = new CallStateEnum[]{
                IN_CALL, DECLINED, HANGING_UP
        };
        // Terminal states allow only themselves. No list names BUSY or ERROR, so a checked
        // transition into them from another state is refused.
        DECLINED.possibleTransitions = new CallStateEnum[]{
                DECLINED
        };
        HANGING_UP.possibleTransitions = new CallStateEnum[]{
                HANGING_UP
        };
        BUSY.possibleTransitions = new CallStateEnum[]{
                BUSY
        };
        NO_ANSWER.possibleTransitions = new CallStateEnum[]{
                NO_ANSWER
        };
        ERROR.possibleTransitions = new CallStateEnum[]{
                ERROR
        };
    }

    CallStateEnum(int stringId) {
        this.stringId = stringId;
    }

    public int getStringId() {
        return stringId;
    }

    public CallStateEnum[] getPossibleTransitions() {
        return possibleTransitions;
    }

    /**
     * Linear scan of this state's list. A null target never matches and yields false.
     */
    public boolean isTransitionPossible(CallStateEnum toState) {
        for (CallStateEnum s: possibleTransitions) {
            if (s.equals(toState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * WAITING_CONNECTION and the terminal states count as not in a call.
     */
    public boolean isInCall() {
        return this == DIALING || this == RINGING || this == ANSWERING ||
                this == IN_CALL || this == CONNECTING || this == RECONNECTING;
    }

    /**
     * Narrower than isInCall, since DIALING and RINGING are excluded.
     */
    public boolean isAnsweredCall() {
        return this == ANSWERING || this == IN_CALL ||
                this == CONNECTING || this == RECONNECTING;
    }
}
