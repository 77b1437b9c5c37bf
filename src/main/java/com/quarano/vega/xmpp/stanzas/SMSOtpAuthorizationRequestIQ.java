/*
 * Builds the query IQ that requests an SMS OTP for a phone number, and its result carrying a
 * status. The factories set the IQ type together with the one field that type serializes, and the
 * builder refuses any other combination.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import com.quarano.vega.utils.PhoneUtils;

import org.jivesoftware.smack.packet.IQ;

@Keep
public class SMSOtpAuthorizationRequestIQ extends IQ {
    public static String ELEMENT_NAMESPACE = "vega:iq:registration:sms-otp:request";
    public static String ELEMENT_NAME = "query";
    private String phone;
    private String status;

    public SMSOtpAuthorizationRequestIQ(IQ iq) {
        super(iq);
    }

    public SMSOtpAuthorizationRequestIQ(String element) {
        super(element);
    }

    public SMSOtpAuthorizationRequestIQ(String element, String namespace) {
        super(element, namespace);
    }

    public SMSOtpAuthorizationRequestIQ() {
        super(ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    public static SMSOtpAuthorizationRequestIQ getRequest(String phone) {
        SMSOtpAuthorizationRequestIQ authorizationRequestIQ = new SMSOtpAuthorizationRequestIQ(ELEMENT_NAME, ELEMENT_NAMESPACE);
        authorizationRequestIQ.setType(Type.set);
        authorizationRequestIQ.setPhone(phone);
        return authorizationRequestIQ;
    }

    public static SMSOtpAuthorizationRequestIQ getResponse(String status) {
        SMSOtpAuthorizationRequestIQ authorizationRequestIQ = new SMSOtpAuthorizationRequestIQ(ELEMENT_NAME, ELEMENT_NAMESPACE);
        authorizationRequestIQ.setType(Type.result);
        authorizationRequestIQ.setStatus(status);
        return authorizationRequestIQ;
    }

    /**
     * The IQ type picks the body: set writes the phone passed through PhoneUtils.formatPhoneE164,
     * result writes status. A get, an error, or a set without phone throws IllegalStateException,
     * so an IQ made by a bare constructor cannot be serialized until type and the matching field
     * are set.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (phone != null && getType() == Type.set) {
            xml.element("phone", PhoneUtils.formatPhoneE164(phone));
        } else if (status != null && getType() == Type.result) {
            xml.element("status", status);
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
