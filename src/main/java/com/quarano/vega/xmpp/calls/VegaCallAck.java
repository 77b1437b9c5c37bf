/*
 * IQ that sends an optional session id as an acknowledgement in the vega:iq:call:ack namespace.
 * The IQ-taking constructor copies an existing IQ's fields through the Smack superclass.
 */
package com.quarano.vega.xmpp.calls;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

@Keep
public class VegaCallAck extends IQ {

    public static final String NAMESPACE = "vega:iq:call:ack";

    public VegaCallAck(IQ iq) {
        super(iq);
    }

    public VegaCallAck() {
        super("query", NAMESPACE);
    }

    private String sessionId;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // With no session id the result is an empty query element.
        if (sessionId != null) {
            xml.element("sessionId", sessionId);
        }
        return xml;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
