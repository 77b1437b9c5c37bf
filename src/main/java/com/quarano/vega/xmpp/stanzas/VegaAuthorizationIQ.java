/*
 * Builds the deprecated authorization query whose set request carries a phone number and whose
 * result carries a status, under the vega:iq:authorization namespace. Its layout and rules match
 * SMSOtpAuthorizationRequestIQ; only the namespace differs.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import com.quarano.vega.utils.PhoneUtils;

import org.jivesoftware.smack.packet.IQ;

@Deprecated
@Keep
public class VegaAuthorizationIQ extends IQ {
    public static String ELEMENT_NAMESPACE = "vega:iq:authorization";
    public static String ELEMENT_NAME = "query";
    private String phone;
    private String status;

    public VegaAuthorizationIQ(IQ iq) {
        super(iq);
    }

    public VegaAuthorizationIQ(String element) {
        super(element);
    }

    public VegaAuthorizationIQ(String element, String namespace) {
        super(element, namespace);
    }

    public VegaAuthorizationIQ() {
        super(ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    /**
     * Uses the explicit element and namespace constructor, which has the same effect as the
     * no-argument one.
     */
    public static VegaAuthorizationIQ getRequest(String phone) {
        VegaAuthorizationIQ authorizationIQ = new VegaAuthorizationIQ(ELEMENT_NAME, ELEMENT_NAMESPACE);
        authorizationIQ.setType(Type.set);
        authorizationIQ.setPhone(phone);
        return authorizationIQ;
    }

    public static VegaAuthorizationIQ getResponse(String status) {
        VegaAuthorizationIQ authorizationIQ = new VegaAuthorizationIQ(ELEMENT_NAME, ELEMENT_NAMESPACE);
        authorizationIQ.setType(Type.result);
        authorizationIQ.setStatus(status);
        return authorizationIQ;
    }

    /**
     * Writes phone, formatted through PhoneUtils.formatPhoneE164, only for a set IQ and status
     * only for a result IQ; any other type, or a missing field for the type, throws
     * IllegalStateException.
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
