/*
 * Defines the IQ used for X3DH key traffic in the vega:iq:keys:0 namespace, with an optional jid
 * attribute on its child element. Its Provider creates an empty query stanza and then handles each
 * child tag. A jid tag sets the jid. The four key element names and stats are parsed by providers
 * kept for each name and added as extensions. Other tags go to the base provider. Parsed key and
 * stats elements therefore appear on the stanza as X3DHKeyExchangeExtension or
 * X3DHPrekeyStatsExtension instances, found by element name.
 */
package com.quarano.vega.xmpp.dhkeys;

import android.support.annotation.Keep;

import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.providers.VegaStanzasProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * process server information stanzas related to X3DH protocol
 */
@Keep
public class X3DHStanza
        extends IQ {
    /**
     * Also serves as the namespace of the key and stats extensions, which return it from
     * getNamespace.
     */
    public static final String NAMESPACE = "vega:iq:keys:0";

    private String jid;

    public X3DHStanza(IQ parent)
    {
        super(parent);
    }

    /**
     * Stanzas built through this constructor get type set.
     */
    public X3DHStanza(String childElementName, String childElementNamespace)
    {
        super(childElementName, childElementNamespace);
        this.setType(IQ.Type.set);
    }

    /**
     * Used by the provider's createInstance; the child element is named query.
     */
    public  X3DHStanza()
    {
        super("query", NAMESPACE);
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        // The jid attribute is written only when it is set. rightAngleBracket is needed either way
        // to finish the opening tag of the child element.
        if (jid != null) {
            xml.attribute("jid", jid);
        }
        xml.rightAngleBracket();

        return xml;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public static class Provider
            extends VegaStanzasProvider<X3DHStanza> {

        /**
         * Each key provider is fixed to one element name, so four instances are kept and reused
         * for every stanza this Provider parses.
         */
        private X3DHKeyExchangeExtension.Provider identityProvider = new X3DHKeyExchangeExtension.Provider(
                X3DHKeyExchangeExtension.ELEMENT_IDENTITY);

        private X3DHKeyExchangeExtension.Provider presignedProvider = new X3DHKeyExchangeExtension.Provider(
                X3DHKeyExchangeExtension.ELEMENT_PRESIGNED);

        private X3DHKeyExchangeExtension.Provider signatureProvider = new X3DHKeyExchangeExtension.Provider(
                X3DHKeyExchangeExtension.ELEMENT_SIGNATURE);

        private X3DHKeyExchangeExtension.Provider prekeyProvider = new X3DHKeyExchangeExtension.Provider(
                X3DHKeyExchangeExtension.ELEMENT_PREKEY);

        private X3DHPrekeyStatsExtension.Provider statsProvider = new X3DHPrekeyStatsExtension.Provider();

        public Provider()
        {
            super(X3DHStanza.class);
        }

        /**
         * Creates a new instance of the IQ derivate.
         *
         * @return a new IQ instance
         */
        @Override
        protected Object createInstance()
        {
            return new X3DHStanza();
        }

        /**
         * Parses a child tag of the stanza. The jid tag sets the jid, key and stats
         * elements are added as extensions; errors while parsing those are logged.
         *
         * @param tag        - xml tag
         * @param parser     - parser
         * @param iq         - stanza being filled
         */
        @Override
        protected void parseTag(String tag, XmlPullParser parser, Object iq)
                throws NoSuchMethodException, IOException, XmlPullParserException,
                ClassNotFoundException, InvocationTargetException, IllegalAccessException
        {
            // Matched case-insensitively, unlike the key and stats tags, which must match exactly.
            if (tag.equalsIgnoreCase("jid")) {
                String jid = parser.nextText();
                ((X3DHStanza)iq).setJid(jid);
            } else {
                // Any exception while handling a tag, including one from the base provider, is
                // logged and not rethrown. The stanza is still built, but without that child.
                try {
                    // The current depth is passed as initialDepth. The key and stats providers
                    // here stop by element name instead of by depth.
                    if (tag.equals(X3DHKeyExchangeExtension.ELEMENT_IDENTITY)) {
                        ((X3DHStanza)iq).addExtension(identityProvider.parse(parser, parser.getDepth()));
                    } else if (tag.equals(X3DHKeyExchangeExtension.ELEMENT_PREKEY)) {
                        ((X3DHStanza)iq).addExtension(prekeyProvider.parse(parser, parser.getDepth()));
                    } else if (tag.equals(X3DHKeyExchangeExtension.ELEMENT_SIGNATURE)) {
                        ((X3DHStanza)iq).addExtension(signatureProvider.parse(parser, parser.getDepth()));
                    } else if (tag.equals(X3DHKeyExchangeExtension.ELEMENT_PRESIGNED)) {
                        ((X3DHStanza)iq).addExtension(presignedProvider.parse(parser, parser.getDepth()));
                    } else if (tag.equals(X3DHPrekeyStatsExtension.ELEMENT_STATS)) {
                        ((X3DHStanza)iq).addExtension(statsProvider.parse(parser, parser.getDepth()));
                    } else {
                        super.parseTag(tag, parser, iq);
                    }
                } catch (Exception e) {
                    Log.e("X3DHStanza", e.getMessage(), e);
                }
            }
        }
    }
}
