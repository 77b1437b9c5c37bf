/*
 * Represents a notice that a key is gone, in one of two forms told apart only by the element name:
 * receiver_crt_lost or shared_secret_lost. Both use the vega:iq:keys namespace and carry the key
 * id as an id attribute. The factories set the name, and toXML writes an empty element. from()
 * pulls whichever form a message carries. The Provider is built with a fixed name, because parsing
 * never reads the tag name itself.
 */
package com.quarano.vega.xmpp.dhkeys;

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

/**
 * notifies the other party that a key was lost
 */
public class KeyLostExtension
        implements ExtensionElement {
    /* receiver certificate lost */
    public static final String RSA_TYPE = "receiver_crt_lost"; 
    /* shared secret lost, asks for it to be resent */
    public static final String SHARED_SECRET_TYPE = "shared_secret_lost";

    public static final String NAMESPACE = "vega:iq:keys";


    private String keyId; // key id
    /**
     * Holds RSA_TYPE or SHARED_SECRET_TYPE. It is also the element name that the builder opens and
     * closes, so it must be set before toXML is called.
     */
    private String elementName; 



    @Override 
    public String getNamespace()
    {
        return NAMESPACE;
    }  


  
    public static KeyLostExtension createForRSA(String keyId)
    {
        KeyLostExtension instance = new KeyLostExtension();
        instance.setKeyId(keyId);
        instance.setElementName(RSA_TYPE);

        return instance;
    }


    /**
     * creates a request to resend the shared secret
     */
    public static KeyLostExtension createResendRequestForSharedKey(String keyId)
    {
        KeyLostExtension instance = new KeyLostExtension();
        instance.setKeyId(keyId);
        instance.setElementName(SHARED_SECRET_TYPE);

        return instance;
    }

    @Override
    public CharSequence toXML(String s) {
        // The builder opens the element with getElementName and the namespace. The element has no
        // children, so the id attribute is its only content.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("id", keyId);
        xml.rightAngleBracket();

        xml.closeElement(getElementName());
        return xml;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }


    /**
     * When a message carries both forms, the shared secret request wins; when it carries neither,
     * null is returned. The cast throws ClassCastException if an extension stored under either
     * name was parsed into another type.
     */
    public static KeyLostExtension from(Message message)
    {
        // shared secret lost request
        ExtensionElement el = message.getExtension(KeyLostExtension.SHARED_SECRET_TYPE, KeyLostExtension.NAMESPACE);
        if (el != null) {
            return (KeyLostExtension) el;
        }

        return (KeyLostExtension) message.getExtension(KeyLostExtension.RSA_TYPE, KeyLostExtension.NAMESPACE);
    }


    public static class Provider extends ExtensionElementProvider<KeyLostExtension> {

        private String elementName;

        /**
         * One Provider is needed for each element name, since the name passed here is stamped on
         * every instance it parses.
         */
        public Provider(String elementName)
        {
            this.elementName = elementName;
        }

       @Override
        public final KeyLostExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {


            // Attributes are copied while the parser still sits on the start tag, before next()
            // moves it past them.
            final int attributeCount = parser.getAttributeCount();

            final Map<String, String> attributes = new HashMap<String, String>(attributeCount);

            for (int i = 0; i < attributeCount; i++) {
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            KeyLostExtension extension = new KeyLostExtension();
            extension.setKeyId(attributes.get("id"));
            extension.setElementName(elementName);

            // Skips everything inside the element until its own end tag, found where the depth
            // equals initialDepth, so any nested tags are consumed and ignored.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getDepth() == initialDepth) {  
                        break;
                    }
                 }
            }
            return extension;
        }

    }
}
