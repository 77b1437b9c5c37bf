/*
 * A message extension, marked deprecated, that asks a peer to resend a message whose key was lost.
 * It names the message by its id attribute and the lost key by a single child element whose name
 * is the request type. The two factory methods differ only in that type: receiver_crt_lost for the
 * RSA case or shared_secret_lost for the shared-key case. toXML writes resend_message with the id,
 * then one child holding the key id, and the nested Provider turns that same shape back into an
 * instance.
 */
package com.quarano.vega.xmpp.receipts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class ResendMessageExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "resend_message";

    /**
     * These type strings double as child element names in toXML, and they are the only child names
     * the Provider acts on.
     */
    public static final String RSA_TYPE = "receiver_crt_lost";
    public static final String SHARED_SECRET_TYPE = "shared_secret_lost";

    public static ResendMessageExtension createResendRequestForRSA(String id, String senderMessageId) {
        ResendMessageExtension resendMessageExtension = new ResendMessageExtension();
        resendMessageExtension.setKeyId(id);
        resendMessageExtension.setMessageId(senderMessageId);
        resendMessageExtension.setType(RSA_TYPE);
        return resendMessageExtension;
    }

    public static ResendMessageExtension createResendRequestForSharedKey(String id, String senderMessageId) {
        ResendMessageExtension resendMessageExtension = new ResendMessageExtension();
        resendMessageExtension.setKeyId(id);
        resendMessageExtension.setMessageId(senderMessageId);
        resendMessageExtension.setType(SHARED_SECRET_TYPE);
        return resendMessageExtension;
    }

    public static class KeyIdDetails implements ExtensionElement  {

        private String keyId;
        private String elementName;

        public KeyIdDetails(String elementName, String keyId) {
            this.elementName = elementName;
            this.keyId = keyId;
        }

        public void setElementName(String elementName) {
            this.elementName = elementName;
        }

        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }

        @Override
        public String getElementName() {
            return null;
        }

        @Override
        public String getNamespace() {
            return null;
        }

        @Override
        public CharSequence toXML(String enclosingNamespace) {
            return null;
        }
    }

    private String type;

    private String keyId;
    private String messageId;

    public ResendMessageExtension () {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute("id", messageId);
        buf.rightAngleBracket();
        // The child's name is the type value, so type must be set before serializing. For example,
        // a shared-key request with key id "k1" and message id "m1" gives <resend_message
        // xmlns='urn:xmpp:receipts'
        // id='m1'><shared_secret_lost>k1</shared_secret_lost></resend_message>.
        buf.element(type, keyId);
        buf.closeElement(getElementName());
        return buf;
    }

    /**
     * Returns the resend-message extension that is included in the packet or <tt>null</tt> if none was found.
     *
     * @param packet the stanza to look for its received extension.
     * @return the resend-message extension found.
     */
    public static ResendMessageExtension from(Message packet) {
        // The cast holds only when a provider producing this class, such as Provider, is
        // registered for this element and namespace; otherwise Smack stores a generic extension
        // element there.
        return (ResendMessageExtension) packet.getExtension(ELEMENT, NAMESPACE);
    }

    /**
     * The received extension provider.
     */
    public static class Provider extends ExtensionElementProvider<ResendMessageExtension> {

        @Override
        public final ResendMessageExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // Attributes of the opening tag are copied into a map first, because they can no
            // longer be read once next() moves the parser forward.
            int count = parser.getAttributeCount();
            Map<String, String> attributeMap = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                attributeMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            ResendMessageExtension resendExtension = new ResendMessageExtension();
            resendExtension.setMessageId(attributeMap.get("id"));
            // Reads events until the END_TAG at initialDepth, the closing resend_message tag.
            // nextText consumes a child's text and its end tag, so the depth check only sees later
            // end tags. Other child elements pass through without effect, and if both type
            // children appear, the later one sets type and key id.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (elementName.equals(RSA_TYPE)) {
                        resendExtension.setType(RSA_TYPE);
                        resendExtension.setKeyId(parser.nextText());
                    } else if (elementName.equals(SHARED_SECRET_TYPE)) {
                        resendExtension.setType(SHARED_SECRET_TYPE);
                        resendExtension.setKeyId(parser.nextText());
                    }
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getDepth() == initialDepth) {
                        break;
                    }
                }
            }

            return resendExtension;
        }
    }
}
