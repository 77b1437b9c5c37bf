/*
 * Models the single element used to request or upload X3DH key material: identity, presigned,
 * signature, prekey and prekeyreset, each keyed by its element name in the X3DHStanza namespace.
 * Request factories carry only the remote jid. Upload factories carry a Base64 value and, for
 * prekeys, a numeric id, while prekeysReset carries neither. toXML writes id, jid and value
 * children, and the Provider, built for one element name, reads them back. X3DHStanza keeps one
 * Provider per name and attaches the parsed results to its IQ.
 */
package com.quarano.vega.xmpp.dhkeys;

import android.util.Base64;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.ecc.ECPublicKey;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * exchange Identity and pre-key instances
 */
public class X3DHKeyExchangeExtension
        implements ExtensionElement {
    public static final String ELEMENT_IDENTITY = "identity";
    public static final String ELEMENT_PRESIGNED = "presigned";
    public static final String ELEMENT_SIGNATURE = "signature";
    public static final String ELEMENT_PREKEY = "prekey";
    public static final String ELEMENT_PREKEYRESET = "prekeyreset";

    private String id;
    private String element;
    private String jid;
    private String value;
    /**
     * When false, toXML leaves out the xmlns attribute. It defaults to true, and the setter
     * returns this so it can be chained after a factory call.
     */
    private boolean printXmlns = true;

    /**
     * The element name decides both the tag that is written and the kind of request or upload.
     * Nothing checks that it is one of the ELEMENT_ constants.
     */
    public X3DHKeyExchangeExtension(String element)
    {
        this.element = element;
    }

    // 1. remote party, with id is jid request identity instance
    public static X3DHKeyExchangeExtension identityRequest(String jid)
    {
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_IDENTITY);
        i.setJid(jid);

        return i;
    }

    // 2. remote party, with id is jid request presigned instance
    public static X3DHKeyExchangeExtension presignedRequest(String jid)
    {
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_PRESIGNED);
        i.setJid(jid);

        return i;
    }

    // 3. remote party, with id is jid request signature
    public static X3DHKeyExchangeExtension signatureRequest(String jid)
    {
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_SIGNATURE);
        i.setJid(jid);

        return i;
    }

    // 4. remote party, with id is jid request prekey
    public static X3DHKeyExchangeExtension prekeyRequest(String jid)
    {
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_PREKEY);
        i.setJid(jid);

        return i;
    }

    // 5. reset prekeys
    public static X3DHKeyExchangeExtension prekeysReset()
    {
        // No jid, id or value is set, so only the default id child is written.
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_PREKEYRESET);
        return i;
    }

    // 6. upload identity
    public static X3DHKeyExchangeExtension identityUpload(IdentityKey identity)
    {
        // The serialized identity key is sent without its first byte: data of length n becomes res
        // of length n - 1, copied from offset 1. NO_WRAP keeps the Base64 text on a single line
        // inside the value element.
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_IDENTITY);
        byte[] data = identity.serialize();
        byte[] res = new byte[data.length - 1];
        System.arraycopy(data, 1, res, 0, res.length);

        i.setValue(Base64.encodeToString(res, Base64.NO_WRAP));
        return i;
    }

    // 7. upload presigned key
    public static X3DHKeyExchangeExtension presignedUpload(ECPublicKey key)
    {
        // Uses the same encoding as identityUpload, applied to an EC public key.
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_PRESIGNED);
        byte[] data = key.serialize();
        byte[] res = new byte[data.length - 1];
        System.arraycopy(data, 1, res, 0, res.length); // drop the leading byte
        i.setValue(Base64.encodeToString(res, Base64.NO_WRAP));
        return i;
    }

    // 8. upload signature
    public static X3DHKeyExchangeExtension signatureUpload(byte[] signature)
    {
        // The signature bytes are encoded whole, with no byte dropped, unlike the three key
        // uploads.
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_SIGNATURE);
        i.setValue(Base64.encodeToString(signature, Base64.NO_WRAP));
        return i;
    }

    // 9. upload prekey
    public static X3DHKeyExchangeExtension prekeyUpload(ECPublicKey prekey, int id)
    {
        // The prekey id travels as decimal text, so 7 becomes "7". The key bytes lose their first
        // byte, as in the other key uploads.
        X3DHKeyExchangeExtension i = new X3DHKeyExchangeExtension(ELEMENT_PREKEY);
        i.setId(String.valueOf(id));
        byte[] data = prekey.serialize();
        byte[] res = new byte[data.length - 1];
        System.arraycopy(data, 1, res, 0, res.length); // drop the leading byte
        i.setValue(Base64.encodeToString(res, Base64.NO_WRAP));
        return i;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * return encoded in base64 format bytes
     */
    public String getValue() { return value; }
    /**
     * Expects Base64 text. The parser stores the value child exactly as it reads it, without
     * decoding.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isPrintXmlns() {
        return printXmlns;
    }

    public X3DHKeyExchangeExtension setPrintXmlns(boolean printXmlns) {
        this.printXmlns = printXmlns;
        return this;
    }

    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return X3DHStanza.NAMESPACE;
    }

    @Override
    public CharSequence toXML(String s) {
        // The builder is made without this, so the tag and the optional xmlns are written by hand
        // below.
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(element);

        if (isPrintXmlns()) {
            xml.attribute("xmlns", getNamespace());
        }
        xml.rightAngleBracket();

        // An unset id is written as 0, so every element built here has an id child. A request made
        // without an id therefore still sends "0".
        if (id != null) {
            xml.element("id", id);
        } else {
            xml.element("id", "0");
        }

        if (jid != null) {
            xml.element("jid", jid);
        }

        if (value != null) {
            xml.element("value", value);
        }

        xml.closeElement(element);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<X3DHKeyExchangeExtension> {
        private final String element;

        public Provider(String element)
        {
            this.element = element;
        }

       /**
        * Fills id, jid and value from children of the same names and ignores any other tag. It
        * returns at the first end tag whose name equals the configured element. The value stays as
        * Base64 text.
        */
       @Override
        public X3DHKeyExchangeExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            final X3DHKeyExchangeExtension extension = new X3DHKeyExchangeExtension(element);

            while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        switch (name) {
                            case "id":
                                extension.setId(parser.nextText());
                                break;
                            case "jid":
                                extension.setJid(parser.nextText());
                                break;
                            case "value":
                                extension.setValue(parser.nextText());
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (element.equals(parser.getName())) {
                            return extension;
                        }
                        break;
                }
            }
        }

    }
}
