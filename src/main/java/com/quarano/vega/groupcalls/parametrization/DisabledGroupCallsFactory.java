/*
 * Turns group calls off entirely: both feature flags are false, the size limit is zero, and
 * getGroupCallType and getServer return null.
 */
package com.quarano.vega.groupcalls.parametrization;

import com.quarano.vega.calls.CallTypeEnum;

public class DisabledGroupCallsFactory implements GroupCallsFactory {

    @Override
    public boolean hasEchoTest() {
        return false;
    }

    @Override
    public boolean hasGroupCalls() {
        return false;
    }

    @Override
    public CallTypeEnum getGroupCallType() {
        return null;
    }

    @Override
    public int groupSizeLimitation() {
        return 0;
    }

    @Override
    public String getServer() {
        return null;
    }
}
