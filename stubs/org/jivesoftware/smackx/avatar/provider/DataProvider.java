// Stand-in for the forked Smack API org.jivesoftware.smackx.avatar.provider.DataProvider (not in
// Smack 4.3.4): parses XEP-0084 <data xmlns='urn:xmpp:avatar:data'>, the Base64 picture, into an
// element whose text is that Base64.
package org.jivesoftware.smackx.avatar.provider;

import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.avatar.UserAvatarManager;
import org.xmlpull.v1.XmlPullParser;

public class DataProvider extends ExtensionElementProvider<StandardExtensionElement> {

    @Override
    public StandardExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
        return StandardExtensionElement.builder("data", UserAvatarManager.DATA_NAMESPACE)
                .setText(parser.nextText())
                .build();
    }
}
