/*
 * An IQ carrying a login and password in a query element under the AD authenticate registration
 * namespace. getRequest builds the set request. The child builder writes login and password only
 * when the stanza type is set and the value is non-null, so a get or result instance serializes as
 * an empty query. The phone, first name and last name fields are kept and exposed through
 * accessors, but the child builder does not write them. The nested provider leaves parsing
 * entirely to VegaStanzasProvider.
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
public class ADOtpAuthorizationRequestIQ extends IQ {

    public static String ELEMENT_NAME = "query";
    public static String ELEMENT_NAMESPACE = "vega:iq:registration:ad:authenticate";

    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String phone;

    public ADOtpAuthorizationRequestIQ(IQ iq) {
        super(iq);
    }

    /**
     * IQ(String childElementName) leaves the child namespace null.
     */
    public ADOtpAuthorizationRequestIQ(String iqChildArgument) {
        super(iqChildArgument);
    }

    public ADOtpAuthorizationRequestIQ(String iqChildArgument, String iqChildAttribute) {
        super(iqChildArgument, iqChildAttribute);
    }

    public ADOtpAuthorizationRequestIQ() {
        super(ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    public static ADOtpAuthorizationRequestIQ getRequest(String login, String password) {
        ADOtpAuthorizationRequestIQ iqRequest = new ADOtpAuthorizationRequestIQ(ELEMENT_NAME, ELEMENT_NAMESPACE);
        iqRequest.setType(IQ.Type.set);
        iqRequest.setLogin(login);
        iqRequest.setPassword(password);
        return iqRequest;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        // Credentials go out only on set stanzas; for example getRequest("u", null) gives <query
        // xmlns='vega:iq:registration:ad:authenticate'><login>u</login></query>.
        if (login != null && getType() == Type.set) {
            xml.element("login", login);
        }
        if (password != null && getType() == Type.set) {
            xml.element("password", password);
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public static class ADOtpAuthorizationRequestIQProvider extends VegaStanzasProvider<ADOtpAuthorizationRequestIQ> {

        public ADOtpAuthorizationRequestIQProvider() {
            super(ADOtpAuthorizationRequestIQ.class);
        }

        @Override
        public ADOtpAuthorizationRequestIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            return super.parse(parser, initialDepth);
        }
    }
}
