// Stand-in for the forked Smack API org.jivesoftware.smackx.avatar.provider.MetadataProvider (not
// in Smack 4.3.4): parses XEP-0084 <metadata xmlns='urn:xmpp:avatar:metadata'>.
package org.jivesoftware.smackx.avatar.provider;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smackx.avatar.MetadataExtension;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.xmlpull.v1.XmlPullParser;

public class MetadataProvider extends ExtensionElementProvider<MetadataExtension> {

    @Override
    public MetadataExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
        List<MetadataInfo> infos = new ArrayList<>();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "info".equals(parser.getName())) {
                infos.add(new MetadataInfo(parser.getAttributeValue(null, "id"),
                        parser.getAttributeValue(null, "url"),
                        ParserUtils.getLongAttribute(parser, "bytes", 0),
                        parser.getAttributeValue(null, "type")));
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return new MetadataExtension(infos);
            }
        }
    }
}
