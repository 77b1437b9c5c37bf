/*
 * Parses a roster query IQ into a Smack RosterPacket whose items are VegaRosterItem, so each entry
 * can carry an avatar alongside the usual JID, name, subscription and groups. A single pull loop
 * walks the events: an item start tag creates the current item, while avatar and group tags add to
 * it. The item end tag appends it to the packet, and the query end tag stops the loop.
 */
package com.quarano.vega.xmpp.avatar;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

public class VegaRosterPacketProvider extends IQProvider<RosterPacket> {

    public static final VegaRosterPacketProvider INSTANCE = new VegaRosterPacketProvider();

    @Override
    public RosterPacket parse(XmlPullParser parser, int initialDepth) throws Exception {
        RosterPacket rosterPacket = new RosterPacket();
        VegaRosterItem item = null;

        // The ver attribute on the query element is the roster version; it is null when absent.
        rosterPacket.setVersion(parser.getAttributeValue("", "ver"));

        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                switch (elementName) {
                    // JidCreate.bareFrom throws for a JID it cannot parse, which aborts the whole
                    // packet parse.
                    case "item":
                        String jid = parser.getAttributeValue("", "jid");
                        String name = parser.getAttributeValue("", "name");
                        // Create a new Item.
                        item = new VegaRosterItem(JidCreate.bareFrom(jid), name);
                        // Set the item type.
                        String ask = parser.getAttributeValue("", "ask");
                        // Pending is true only for ask="subscribe"; a missing or different ask
                        // value gives false.
                        item.setSubscriptionPending("subscribe".equals(ask));
                        String subscription = parser.getAttributeValue("", "subscription");
                        // A missing subscription attribute is treated as "none". Enum valueOf
                        // throws IllegalArgumentException for any value that is not an ItemType
                        // constant name.
                        if (subscription == null) {
                            subscription = "none";
                        }
                        item.setItemType(RosterPacket.ItemType.valueOf(subscription));
                        break;
                    case "avatar":
                        // An avatar seen before any item start tag is dropped.
                        if (item != null) {
                            item.setAvatar(parser.nextText());
                        }
                        break;
                    case "group":
                        String groupName = parser.nextText();
                        // Empty or whitespace-only group names are skipped; nextText also advances
                        // the parser past the group end tag.
                        if (groupName != null && groupName.trim().length() > 0) {
                            item.addGroupName(groupName);
                        }
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                switch (parser.getName()) {
                    case "item":
                        // The item is only added on its end tag, so avatar and group children
                        // inside it are already applied.
                        rosterPacket.addRosterItem(item);
                        break;
                    case "query":
                        done = true;
                        break;
                }
            }
        }
        return rosterPacket;
    }
}
