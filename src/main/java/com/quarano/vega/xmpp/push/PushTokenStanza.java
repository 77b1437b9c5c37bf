/*
 * Builds an IQ of type set that registers a device push token with the server, placing it in a
 * query child under whichever namespace the caller passes. createToken is the usual entry: it
 * constructs the stanza and stores the token. The child builder then writes token, environment and
 * os in that order, each only when its field is non-null. The os field starts as "android", so it
 * is sent unless cleared with setOs(null).
 */
package com.quarano.vega.xmpp.push;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

@Keep
public class PushTokenStanza extends IQ {

    public static final String NAMESPACE_APNS = "vega:iq:apns_token";
    public static final String NAMESPACE_VOIP = "vega:iq:voip_token";

    private String os = "android";
    private String token;
    private String environment;

    /**
     * Callers pick the registration by passing NAMESPACE_APNS or NAMESPACE_VOIP, which becomes the
     * query child's namespace.
     */
    public static PushTokenStanza createToken(String namespace, String token) {
        PushTokenStanza authRequestIq = new PushTokenStanza("query", namespace);
        authRequestIq.setToken(token);
        authRequestIq.setType(Type.set);
        return authRequestIq;
    }

    public PushTokenStanza(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
        this.setType(Type.set);
    }

    public PushTokenStanza(IQ iq) {
        super(iq);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        if (this.token != null) {
            xml.element("token", this.token);
        }

        if (this.environment != null) {
            xml.element("environment", this.environment);
        }

        if (this.os != null) {
            xml.element("os", this.os);
        }

        return xml;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String username) {
        this.token = username;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getOs() {
        return this.os;
    }

    public void setOs(String token) {
        this.os = token;
    }

}
