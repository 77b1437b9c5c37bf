/*
 * An IQ of type set carrying a login and phone number in a query element under the AD resend-sms
 * registration namespace. getRequest builds the request, and the child builder writes login and
 * phone only while the type is set and each value is non-null. The nested Provider hands parsing
 * to VegaStanzasProvider unchanged.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import com.quarano.vega.xmpp.providers.VegaStanzasProvider;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Keep
public class ADOtpResendRequestIQ extends IQ {

    public static String ELEMENT_NAME = "query";
    public static String ELEMENT_NAMESPACE = "vega:iq:registration:ad:resend-sms";

    private String login;
    private String phone;

    public ADOtpResendRequestIQ(IQ iq) {
        super(iq);
    }

    public ADOtpResendRequestIQ(String iqChildArgument) {
        super(iqChildArgument);
    }

    public ADOtpResendRequestIQ(String iqChildArgument, String iqChildAttribute) {
        super(iqChildArgument, iqChildAttribute);
    }

    public ADOtpResendRequestIQ() {
        super(ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    public static ADOtpResendRequestIQ getRequest(String login, String phone) {
        ADOtpResendRequestIQ iqRequest = new ADOtpResendRequestIQ(ELEMENT_NAME, ELEMENT_NAMESPACE);
        iqRequest.setType(IQ.Type.set);
        iqRequest.setLogin(login);
        iqRequest.setPhone(phone);
        return iqRequest;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        // An instance left at IQ's default get type, such as one from the no-argument constructor,
        // produces an empty query even with both fields filled. For example, getRequest("u",
        // "123") writes <login>u</login><phone>123</phone>.
        if (login != null && getType() == Type.set) {
            xml.element("login", login);
        }
        if (phone != null && getType() == Type.set) {
            xml.element("phone", phone);
        }
        return xml;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public static class Provider extends VegaStanzasProvider<ADOtpResendRequestIQ> {

        public Provider() {
            super(ADOtpResendRequestIQ.class);
        }

        @Override
        public ADOtpResendRequestIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            return super.parse(parser, initialDepth);
        }
    }
}
