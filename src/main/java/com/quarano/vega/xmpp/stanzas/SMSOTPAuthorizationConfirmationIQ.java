/*
 * Builds the query IQs for the SMS OTP registration confirmation step. The IQ writes no body of
 * its own; factory methods attach one extension carrying phone and code or jid and password, and
 * for requests a second extension carrying certificate type and csr. Both extensions are x
 * elements told apart only by namespace, one in the otp namespace and one in the csr namespace.
 * The query namespace itself is chosen by the caller, so the same class can be sent under any of
 * the namespace constants declared here.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.Locale;

@Keep
public class SMSOTPAuthorizationConfirmationIQ extends IQ {
    /**
     * Element and namespace strings; the two nested extensions return the otp and csr constants
     * from getNamespace, while the query namespace comes from the constructor argument.
     */
    public static String ELEMENT_NAME = "query";
    public static String SMS_OTP_NAMESPACE = "vega:iq:registration:sms-otp:confirmation";
    public static String CREDENTIALS_EXTENSION_NAMESPACE = "vega:iq:registration:credentials";
    public static String OTP_EXTENSION_NAMESPACE = "vega:iq:registration:sms-otp:otp";
    public static String CSR_EXTENSION_NAMESPACE = "vega:iq:registration:csr";
    public static String AD_NAMESPACE = "vega:iq:registration:ad:confirmation";
    public static String CERTIFICATE_EXTENSION_NAMESPACE = "vega:iq:registration:certificate";

    /**
     * The argument becomes the query element's namespace; the element name is always query.
     */
    public SMSOTPAuthorizationConfirmationIQ(String namespace) {
        super(ELEMENT_NAME, namespace);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Only closes the start tag; all data of this stanza travel in the extensions attached
        // through addExtension.
        xml.rightAngleBracket();
        return xml;
    }

    /**
     * Builds a set IQ holding the phone-and-code extension, added first, and then a newly built
     * CSR extension filled with certificateType and csr.
     */
    public static SMSOTPAuthorizationConfirmationIQ getRequest(String namespace, String phone, String code, String id, String certificateType, String csr) {
        SMSOTPAuthorizationConfirmationIQ authorizationConfirmationIQ = new SMSOTPAuthorizationConfirmationIQ(namespace);
        authorizationConfirmationIQ.setType(Type.set);

        SMSOTPConfirmationExtension smsotpConfirmationExtension = new SMSOTPConfirmationExtension();
        smsotpConfirmationExtension.setPhone(phone);
        smsotpConfirmationExtension.setCode(code);

        authorizationConfirmationIQ.addExtension(smsotpConfirmationExtension);

        CSRExtension csrExtension = new CSRExtension();
        csrExtension.setCertificateType(certificateType);
        csrExtension.setCsr(csr);

        authorizationConfirmationIQ.addExtension(csrExtension);

        return authorizationConfirmationIQ;
    }

    /**
     * Same shape as the overload above but attaches a CSR extension the caller has already filled,
     * so any id, jid, active or body set on it is written as well.
     */
    public static SMSOTPAuthorizationConfirmationIQ getRequest(String namespace, String phone, String code, CSRExtension csrExtension) {
        SMSOTPAuthorizationConfirmationIQ authorizationConfirmationIQ = new SMSOTPAuthorizationConfirmationIQ(namespace);
        authorizationConfirmationIQ.setType(Type.set);

        SMSOTPConfirmationExtension smsotpConfirmationExtension = new SMSOTPConfirmationExtension();
        smsotpConfirmationExtension.setPhone(phone);
        smsotpConfirmationExtension.setCode(code);

        authorizationConfirmationIQ.addExtension(smsotpConfirmationExtension);
        authorizationConfirmationIQ.addExtension(csrExtension);

        return authorizationConfirmationIQ;
    }

    /**
     * Builds a result IQ whose only extension carries jid and password; phone and code stay null
     * and are therefore omitted from its XML.
     */
    public static SMSOTPAuthorizationConfirmationIQ getResponse(String namespace, String jid, String password) {
        SMSOTPAuthorizationConfirmationIQ authorizationConfirmationIQ = new SMSOTPAuthorizationConfirmationIQ(namespace);
        authorizationConfirmationIQ.setType(Type.result);

        SMSOTPConfirmationExtension smsotpConfirmationExtension = new SMSOTPConfirmationExtension();
        smsotpConfirmationExtension.setJid(jid);
        smsotpConfirmationExtension.setPassword(password);

        authorizationConfirmationIQ.addExtension(smsotpConfirmationExtension);

        return authorizationConfirmationIQ;
    }

    /**
     * Carries either phone and code for a request or jid and password for a response; toXML writes
     * each non-null field as a child element with escaped text, in the order phone, code, jid,
     * password.
     */
    public static class SMSOTPConfirmationExtension implements ExtensionElement {
        public static final String ELEMENT = "x";

        private String phone;
        private String code;
        private String jid;
        private String password;

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return OTP_EXTENSION_NAMESPACE;
        }

        @Override
        public CharSequence toXML(String enclosingNamespace) {
            // Passing this starts the element from getElementName and getNamespace, giving an x
            // element in the otp namespace.
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.rightAngleBracket();
            if (phone != null) {
                xml.openElement("phone");
                xml.escape(phone);
                xml.closeElement("phone");
            }
            if (code != null) {
                xml.openElement("code");
                xml.escape(code);
                xml.closeElement("code");
            }

            if (jid != null) {
                xml.openElement("jid");
                xml.escape(jid);
                xml.closeElement("jid");
            }

            if (password != null) {
                xml.openElement("password");
                xml.escape(password);
                xml.closeElement("password");
            }
            xml.closeElement(ELEMENT);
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

    public static class CSRExtension implements ExtensionElement {
        public static final String ELEMENT = "x";

        /**
         * Every field is optional; toXML skips any that is null.
         */
        protected String id;
        protected String certificateType;
        protected String csr;
        protected String jid;
        protected String body;
        protected String reason;
        /**
         * Boxed so that null can mean absent; a value such as 1 is written as the text 1.
         */
        protected Integer active;

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return CSR_EXTENSION_NAMESPACE;
        }

        /**
         * Writes the non-null fields as child elements in the fixed order id, type, csr, jid,
         * active, body, inside an x element in the csr namespace.
         */
        @Override
        public CharSequence toXML(String enclosingNamespace) {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.rightAngleBracket();

            if (id != null) {
                xml.element("id", id);
            }

            if (certificateType != null) {
                // Lower-cased with Locale.ROOT so the result does not depend on the device locale,
                // e.g. RSA becomes rsa.
                xml.element("type", certificateType.toLowerCase(Locale.ROOT));
            }

            if (csr != null) {
                xml.element("csr", csr);
            }

            if (jid != null) {
                xml.element("jid", jid);
            }

            if (active != null) {
                xml.element("active", Integer.toString(active));
            }

            if (body != null) {
                xml.element("body", body);
            }


            xml.closeElement(ELEMENT);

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

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Integer getActive() {
            return active;
        }

        public void setActive(Integer active) {
            this.active = active;
        }
    }
}
