/*
 * Describes which group-call features exist, their call type, size limit and server.
 */
package com.quarano.vega.groupcalls.parametrization;

import com.quarano.vega.calls.CallTypeEnum;

public interface GroupCallsFactory {
    boolean hasEchoTest();
    boolean hasGroupCalls();
    CallTypeEnum getGroupCallType();
    int groupSizeLimitation();
    String getServer();
}
