/*
 * Carries prekey statistics in a stats element of the X3DHStanza namespace. toXML writes only an
 * empty stats element with its xmlns. The Provider reads a prekey-count child into prekeyCount,
 * and X3DHStanza's provider attaches the result to its IQ.
 */
package com.quarano.vega.xmpp.dhkeys;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * service message for pre keys statistics data
 */
public class X3DHPrekeyStatsExtension
    implements  ExtensionElement {

    public static final String ELEMENT_STATS = "stats";

    /**
     * Boxed so that it stays null when no prekey-count child was parsed.
     */
    private Integer prekeyCount;

    public Integer getPrekeyCount() {
        return prekeyCount;
    }

    public void setPrekeyCount(Integer prekeyCount) {
        this.prekeyCount = prekeyCount;
    }

    @Override
    public CharSequence toXML(String s) {
        XmlStringBuilder builder = new XmlStringBuilder().halfOpenElement(ELEMENT_STATS);
        builder.attribute("xmlns", getNamespace());
        builder.rightAngleBracket();
        builder.closeElement(ELEMENT_STATS);
        return builder;
    }

    @Override
    public String getElementName() {
        return ELEMENT_STATS;
    }

    @Override
    public String getNamespace() {
        return X3DHStanza.NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<X3DHPrekeyStatsExtension> {

        public X3DHPrekeyStatsExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            X3DHPrekeyStatsExtension extension = new X3DHPrekeyStatsExtension();

            while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        switch (name) {
                            case "prekey-count": {
                                // Integer.parseInt turns "12" into 12. It throws
                                // NumberFormatException on empty or non-numeric text, which aborts
                                // this parse.
                                extension.setPrekeyCount(Integer.parseInt(parser.nextText()));
                                break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Returns at the stats end tag. The prekey-count end tag is consumed by
                        // nextText, so it never reaches this check.
                        if (ELEMENT_STATS.equals(parser.getName())) {
                            return extension;
                        }
                        break;
                }
            }
        }
    }
}
