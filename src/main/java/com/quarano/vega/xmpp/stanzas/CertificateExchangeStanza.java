/*
 * An IQ in the urn:vega:iq:certificates namespace. It is used both to request a certificate for a
 * jid as a get, and, through the deprecated factory, to submit a certificate signing request as a
 * set. The child builder chooses fields by stanza type: id, type and jid appear whenever non-null,
 * csr only on set, and active and body only on result. The reason field is stored and exposed but
 * not serialized.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

import java.util.Locale;

@Keep
public class CertificateExchangeStanza extends IQ {

    public static final String ELEMENT_NAMESPACE = "urn:vega:iq:certificates";
    public static final String ELEMENT_NAME_QUERY = "query";
    public static final String ELEMENT_NAME_CERTIFICATE = "certificate";

    protected String id;
    protected String certificateType;
    protected String csr;
    protected String jid;
    protected String body;
    protected Integer active;
    protected String reason;

    public CertificateExchangeStanza() {
        super(ELEMENT_NAME_QUERY, "urn:vega:iq:certificates");
    }

    public CertificateExchangeStanza(String iqChildArgument) {
        super(iqChildArgument);
    }

    public CertificateExchangeStanza(IQ iq) {
        super(iq);
    }

    public CertificateExchangeStanza(String iqChildArgument, String iqChildAttribute) {
        super(iqChildArgument, iqChildAttribute);
    }

    /**
     * @param id          id
     * @param certType    certificate type
     * @param csr         csr data
     * @return certificate IQ
     */
    @Deprecated
    public static CertificateExchangeStanza getCertificateSigningRequest(String id, String certType, String csr) {
        // Type set is what lets the builder emit the csr; a get stanza with the same fields would
        // leave it out.
        CertificateExchangeStanza certificateExchangeStanza = new CertificateExchangeStanza();
        certificateExchangeStanza.setType(Type.set);

        certificateExchangeStanza.setId(id);
        certificateExchangeStanza.setCertificateType(certType);
        certificateExchangeStanza.setCsr(csr);

        return certificateExchangeStanza;
    }

    public static CertificateExchangeStanza getCertificateRequest(String id, String jid) {
        CertificateExchangeStanza certificateExchangeStanza = new CertificateExchangeStanza();
        certificateExchangeStanza.setType(Type.get);

        // The id is optional here: when it is null, no id element is written. The jid is always
        // assigned but is emitted only if non-null.
        if (id != null) {
            certificateExchangeStanza.setId(id);
        }
        certificateExchangeStanza.setJid(jid);

        return certificateExchangeStanza;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        if (id != null) {
            xml.element("id", id);
        }

        if (certificateType != null) {
            // Locale.ROOT lowercases the same way on every device locale; for example, a type of
            // "ABC" is sent as <type>abc</type>.
            xml.element("type", certificateType.toLowerCase(Locale.ROOT));
        }

        if (csr != null && getType() == Type.set) {
            xml.element("csr", csr);
        }

        if (jid != null) {
            xml.element("jid", jid);
        }

        // active is written as its decimal string, so 1 gives <active>1</active>. Both of these
        // result-only fields are left out of get and set stanzas.
        if (getType() == Type.result) {
            if (active != null) {
                xml.element("active", Integer.toString(active));
            }
            if (body != null) {
                xml.element("body", body);
            }
        }

        return xml;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
