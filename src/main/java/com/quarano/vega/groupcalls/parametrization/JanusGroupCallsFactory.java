/*
 * Mutable settings for Janus group calls: the echo test and group calls are on by default, the
 * size limit is 8, and the server stays null until setServer is called. The setters for the server
 * and the two flags return this so calls can be chained, but setGroupSizeLimitation returns
 * nothing and ends a chain. getGroupCallType always reports JANUS_GROUP, whatever the other
 * settings are.
 */
package com.quarano.vega.groupcalls.parametrization;

import com.quarano.vega.calls.CallTypeEnum;

public class JanusGroupCallsFactory implements GroupCallsFactory {

    private boolean echoTest = true;
    private boolean groupCalls = true;
    private int groupSizeLimitation = 8;
    private String server;

    @Override
    public String getServer() {
        return server;
    }

    public JanusGroupCallsFactory setServer(String server) {
        this.server = server;
        return this;
    }

    public JanusGroupCallsFactory setEchoTest(boolean echoTest) {
        this.echoTest = echoTest;
        return this;
    }

    public JanusGroupCallsFactory setGroupCalls(boolean groupCalls) {
        this.groupCalls = groupCalls;
        return this;
    }

    @Override
    public boolean hasEchoTest() {
        return echoTest;
    }

    @Override
    public boolean hasGroupCalls() {
        return groupCalls;
    }

    @Override
    public int groupSizeLimitation() {
        return groupSizeLimitation;
    }

    public void setGroupSizeLimitation(int groupSizeLimitation) {
        this.groupSizeLimitation = groupSizeLimitation;
    }

    @Override
    public CallTypeEnum getGroupCallType() {
        return CallTypeEnum.JANUS_GROUP;
    }
}
