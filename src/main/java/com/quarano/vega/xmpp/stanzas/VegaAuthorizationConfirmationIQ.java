/*
 * Builds the deprecated authorization confirmation query, in which a set request carries phone and
 * code and a result carries jid and password as direct child elements rather than in extensions.
 * The factories pair each type with its fields, which the builder requires.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import com.quarano.vega.utils.PhoneUtils;

import org.jivesoftware.smack.packet.IQ;

@Deprecated
@Keep
public class VegaAuthorizationConfirmationIQ extends IQ {
    public static String ELEMENT_NAME = "query";
    public static String ELEMENT_NAMESPACE = "vega:iq:confirm_authorization";
    private String phone;
    private String code;
    private String jid;
    private String password;

    public VegaAuthorizationConfirmationIQ() {
        super(ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    public static VegaAuthorizationConfirmationIQ getRequest(String phone, String code) {
        VegaAuthorizationConfirmationIQ authorizationConfirmationIQ = new VegaAuthorizationConfirmationIQ();
        authorizationConfirmationIQ.setType(Type.set);
        authorizationConfirmationIQ.setPhone(phone);
        authorizationConfirmationIQ.setCode(code);
        return authorizationConfirmationIQ;
    }

    public static VegaAuthorizationConfirmationIQ getResponse(String jid, String password) {
        VegaAuthorizationConfirmationIQ authorizationConfirmationIQ = new VegaAuthorizationConfirmationIQ();
        authorizationConfirmationIQ.setType(Type.result);
        authorizationConfirmationIQ.setJid(jid);
        authorizationConfirmationIQ.setPassword(password);
        return authorizationConfirmationIQ;
    }

    /**
     * Branch choice needs both the field and the type: set with a phone writes the formatted phone
     * then code, result with a jid writes jid then password. Any other pairing, such as a result
     * built with a null jid, throws IllegalStateException. The phone is stored raw and only passed
     * through PhoneUtils.formatPhoneE164 here, so getPhone returns the unformatted value.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (phone != null && getType() == Type.set) {
            xml.element("phone", PhoneUtils.formatPhoneE164(phone));
            xml.element("code", code);
        } else if (jid != null && getType() == Type.result) {
            xml.element("jid", jid);
            xml.element("password", password);
        } else {
            throw new IllegalStateException("Wrong stanza provided");
        }
        return xml;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
