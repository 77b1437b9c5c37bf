package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

/**
 * The server's answer when a certificate cannot be exchanged:
 * &lt;failed xmlns='urn:vega:iq:certificates'&gt;&lt;code/&gt;&lt;jid/&gt;&lt;/failed&gt;. Filled
 * reflectively by CertificateExchangeFailureProvider, so every child tag needs a getter and setter.
 */
@Keep
public class CertificateExchangeFailureStanza extends IQ {

    public static final String ELEMENT_NAME = "failed";

    protected String code;
    protected String jid;

    public CertificateExchangeFailureStanza() {
        super(ELEMENT_NAME, CertificateExchangeStanza.ELEMENT_NAMESPACE);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.optElement("code", code);
        xml.optElement("jid", jid);
        return xml;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
