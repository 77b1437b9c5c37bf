/*
 * Call-signalling IQ whose query namespace is chosen by the caller, typically one of the new-call,
 * missed-call or push constants. Each string field and the video flag becomes a child element of
 * the query, but only when set.
 */
package com.quarano.vega.xmpp.calls;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

@Keep
public class VegaCallIq extends IQ {

    public static final String NEW_CALL_NAMESPACE = "vega:iq:call:new";
    public static final String MISSED_CALL_NAMESPACE = "vega:iq:call:missed";
    public static final String SECURE_NAMESPACE = "vega:iq:push";

    public VegaCallIq(IQ iq) {
        super(iq);
    }

    /**
     * The namespace argument becomes the xmlns of the query child, so one class serves all three
     * namespaces.
     */
    public VegaCallIq(String namespace) {
        super("query", namespace);
    }

    private String callee;
    private String response;

    private String sessionId;
    private String reason;
    private String typeAttribute;
    private String jid;
    private String payload;
    /**
     * Boxed so that null means "not stated" and omits the element, while false is still written.
     */
    private Boolean video;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Children appear in the fixed order callee, sessionId, reason, jid, type, video, payload.
        // For example, callee "u@h" with video true gives <query
        // xmlns="..."><callee>u@h</callee><video>true</video></query>.
        xml.rightAngleBracket();
        if (callee != null) {
            xml.element("callee", callee);
        }
        if (sessionId != null) {
            xml.element("sessionId", sessionId);
        }
        if (reason != null) {
            xml.element("reason", reason);
        }
        if (jid != null) {
            xml.element("jid", jid);
        }
        if (typeAttribute != null) {
            // typeAttribute is written as a type child element, separate from the IQ's own type
            // attribute set by setType.
            xml.element("type", typeAttribute);
        }
        if (video != null) {
            xml.element("video", video.toString());
        }
        if (payload != null) {
            xml.element("payload", payload);
        }
        return xml;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTypeAttribute() {
        return typeAttribute;
    }

    public void setTypeAttribute(String typeAttribute) {
        this.typeAttribute = typeAttribute;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
