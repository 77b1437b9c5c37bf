/*
 * Parses a roster query into a RosterIq by walking parser events by hand. An item object is open
 * between an item start tag and its end tag: its jid, name and subscription come from attributes,
 * an avatar child's text is attached to it, and the item end tag adds it to the IQ and clears it.
 * Parsing stops at the closing query tag.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.stanzas.RosterIq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RosterIqProvider extends IQProvider<RosterIq>
{
	@Override
	public RosterIq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
        RosterIq iq = new RosterIq();
        // The item currently open; null outside an item element.
        RosterIq.Item item = null;
        
		loop: while (true)
		{
			int eventType = parser.next();

			switch (eventType)
			{
				case XmlPullParser.START_TAG:
				{
					String elementName = parser.getName();

					switch (elementName)
					{
						case "item":
						{
		                    String jid = parser.getAttributeValue("", "jid");
		                    String name = parser.getAttributeValue("", "name");
		                    String subscription = parser.getAttributeValue(null, "subscription");
		                    // Stays null when the subscription attribute is absent.
		                    RosterPacket.ItemType itemType = null;
		                    if (subscription != null)
		                    {
		                    	itemType = RosterPacket.ItemType.fromString(subscription);
		                    }
		                    item = new RosterIq.Item(jid, name, null, itemType);
							break;
						}

						case "avatar":
						{
							// An avatar element outside an item is read past without being stored.
							if (item != null)
							{
								item.setAvatar(parser.nextText());
							}
							break;
						}
					}
					break;
				}
				
				case XmlPullParser.END_TAG:
				{
					switch (parser.getName())
					{
						case "query":
						{
							// The labeled break leaves the while loop; a plain break would only
							// leave the inner switch.
							break loop;
						}
						case "item":
						{
							// Example: an item with jid "a@x", subscription "both" and avatar text
							// "u" is added with the type built from "both" and avatar "u".
							iq.addItem(item);
							item = null;
							break;
						}
					}
				}
			}
		}
		
		return iq;
	}
}
