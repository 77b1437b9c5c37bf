/*
 * An IQ carrying one optional jid inside a query element in the vega:user:check:x namespace; the
 * jid is written only when non-null. The nested Provider builds instances through
 * VegaStanzasProvider. It creates each one with the no-argument constructor, reads the jid tag's
 * text itself and passes every other tag to the base class.
 */
package com.quarano.vega.xmpp.roster;

import android.support.annotation.Keep;

import com.quarano.vega.xmpp.providers.VegaStanzasProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Keep
public class UserCheckStanza extends IQ {

    public static final String NAMESPACE = "vega:user:check:x";
    private String jid;

    public UserCheckStanza(IQ iq) {
        super(iq);
    }

    /**
     * Passes from and to to IQ's constructor as the child element name and namespace, then sets
     * the type to set.
     */
    public UserCheckStanza(String from, String to) {
        super(from, to);
        this.setType(Type.set);
    }

    public UserCheckStanza() {
        super("query", NAMESPACE);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (this.jid != null) {
            xml.element("jid", this.jid);
        }

        return xml;
    }

    public String getJid() {
        return this.jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public static class Provider extends VegaStanzasProvider<UserCheckStanza> {

        public Provider() {
            super(UserCheckStanza.class);
        }

        @Override
        protected Object createInstance() {
            return new UserCheckStanza();
        }

        @Override
        protected void parseTag(String tagName, XmlPullParser parser, Object instance) throws NoSuchMethodException, IOException, XmlPullParserException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
            // Matching ignores case, so JID or Jid also fill the field; nextText consumes the
            // tag's content and its end tag.
            if (tagName.equalsIgnoreCase("jid")) {
                String jid = parser.nextText();
                ((UserCheckStanza) instance).setJid(jid);
            }  else {
                super.parseTag(tagName, parser, instance);
            }
        }
    }
}
