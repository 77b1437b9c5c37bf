/*
 * Carries an avatar URL as a custom XMPP extension element in the vega:iq:avatar namespace,
 * written as the URL text inside an avatar element. The nested Provider reads that text back when
 * Smack parses incoming stanzas, so toXML and parse form a round trip.
 */
package com.quarano.vega.xmpp.avatar;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AvatarExtension implements ExtensionElement {

    public static final String NAMESPACE = "vega:iq:avatar";

    public static final String ELEMENT_NAME = "avatar";

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // The builder opens the element with this extension's name and namespace. The text is
        // closed by name, so the result looks like <avatar
        // xmlns="vega:iq:avatar">escaped-url</avatar>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.escape(url);
        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider extends ExtensionElementProvider<AvatarExtension> {

        /**
         * Reads events until the closing tag at the starting depth, then returns the extension;
         * initialDepth must be the depth of the avatar start tag.
         */
        @Override
        public final AvatarExtension parse(XmlPullParser parser, int initialDepth) throws
                XmlPullParserException, IOException, SmackException {
            AvatarExtension extension = new AvatarExtension();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    // Each TEXT event overwrites the previous value, so if the parser splits the
                    // text the last piece wins.
                    extension.setUrl(parser.getText());
                }
                if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return extension;
        }
    }

}
