/*
 * Builds and reads the XML element that carries one step of a Diffie-Hellman exchange: a phase
 * name, a Base64 payload and the id of the shared secret it belongs to. The static factories fill
 * a fresh instance through its setters. toXML writes each non-null field as a child element, in
 * the fixed order type, payload, shared_secret_id. The nested Provider rebuilds an instance from
 * those same children. Phase names travel as the enum constant names, so renaming a constant
 * changes the wire format and makes the parser reject the old name.
 */
package com.quarano.vega.xmpp.dhkeys;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * carries one phase of a dh key exchange
 */
public class DHKeyExchangeExtension implements ExtensionElement {

    public static final String NAMESPACE = "vega:iq:dh-exchange";
    public static final String ELEMENT = "key_exchange_dh";

    public enum DHKeyExchangePhaseType {
        initiate, process, lost, group_request, negotiate
    }
    
    /**
     * Each of the three fields is optional in both directions: toXML skips a null field, and the
     * parser leaves a field null when its child is absent.
     */
    private DHKeyExchangePhaseType type;
    private String payload;
    private String sharedSecretId;

    public static DHKeyExchangeExtension initiate(String shared_secret_id, byte[] payload) {
        return forType(DHKeyExchangePhaseType.initiate, shared_secret_id, payload);
    }
    public static DHKeyExchangeExtension negotiate(String shared_secret_id) {
        return forType(DHKeyExchangePhaseType.negotiate, shared_secret_id, null);
    }

    public static DHKeyExchangeExtension process(String shared_secret_id, byte[] payload) {
        return forType(DHKeyExchangePhaseType.process, shared_secret_id, payload);
    }

    /**
     * Unlike the other factories this does not go through forType, so the payload stays null and
     * no payload element is written at all.
     */
    public static DHKeyExchangeExtension mucRequest(String shared_secret_id) {
        DHKeyExchangeExtension extension = new DHKeyExchangeExtension();
        extension.setType(DHKeyExchangePhaseType.group_request);
        extension.setSharedSecretId(shared_secret_id);
        return extension;
    }

    /**
     * Raw payload bytes are Base64-encoded here. A null payload is replaced by the encoding of an
     * empty array, so the payload element is still written, as happens for negotiate.
     */
    public static DHKeyExchangeExtension forType(DHKeyExchangePhaseType type, String shared_secret_id, byte[] payload) {
        DHKeyExchangeExtension extension = new DHKeyExchangeExtension();
        extension.setType(type);
        if (payload != null) {
            extension.setPayload(Base64.encodeToString(payload));
        } else {
            extension.setPayload(Base64.encodeToString(new byte[]{}));
        }
        extension.setSharedSecretId(shared_secret_id);
        return extension;
    }

    public DHKeyExchangePhaseType getType() {
        return type;
    }

    public void setType(DHKeyExchangePhaseType type) {
        this.type = type;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getSharedSecretId() {
        return sharedSecretId;
    }

    public void setSharedSecretId(String sharedSecretId) {
        this.sharedSecretId = sharedSecretId;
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
        // Passing this makes the builder write the opening tag with the element name and
        // namespace, left half open until rightAngleBracket ends it.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        if (type != null) {
            xml.openElement("type");
            xml.append(type.name());
            xml.closeElement("type");
        }
        if (payload != null) {
            xml.openElement("payload");
            xml.append(payload);
            xml.closeElement("payload");
        }
        if (sharedSecretId != null) {
            xml.openElement("shared_secret_id");
            xml.append(sharedSecretId);
            xml.closeElement("shared_secret_id");
        }
        xml.closeElement(ELEMENT);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<DHKeyExchangeExtension> {

        /**
         * Reads events until the closing key_exchange_dh tag, fills only the three known children
         * and skips any other tag. The payload is kept in its Base64 text form and is not decoded
         * here.
         */
        public DHKeyExchangeExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            DHKeyExchangeExtension extension = new DHKeyExchangeExtension();

            while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        switch (name) {
                            case "type": {
                                String type = parser.nextText();
                                // valueOf throws IllegalArgumentException when the text matches no
                                // constant name exactly, case included, and that aborts the whole
                                // parse.
                                extension.setType(DHKeyExchangePhaseType.valueOf(type));
                                break;
                            }
                            case "payload": {
                                extension.setPayload(parser.nextText());
                                break;
                            }
                            case "shared_secret_id": {
                                extension.setSharedSecretId(parser.nextText());
                                break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Matching by name rather than by depth works here because none of the
                        // children that are read is named key_exchange_dh.
                        if (parser.getName().equals(ELEMENT)) {
                            return extension;
                        }
                        break;
                }
            }
        }
    }
}
