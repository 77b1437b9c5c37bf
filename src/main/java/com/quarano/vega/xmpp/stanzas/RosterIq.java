/*
 * Builds a roster query IQ under the vega:iq:contacts namespace whose body is one item element per
 * queued entry. Callers queue entries through the addContact helpers or addItem, and serialization
 * walks the list in insertion order, so entries appear on the wire in the order they were added.
 * Each Item writes its jid, an optional name and subscription attribute, and an optional nested
 * avatar element, and Item equality depends only on the jid.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.util.Objects;
import org.jivesoftware.smack.util.XmlStringBuilder;

@Keep
public class RosterIq extends IQ implements Serializable {
    public static final String VEGA_ROSTER_NAMESPACE = "vega:iq:contacts";

    /**
     * Entries in insertion order; add never consults equals, so two entries with the same jid are
     * both kept and both serialized.
     */
    private List<Item> rosterItems = new ArrayList<>();

    public RosterIq() {
        super("query", VEGA_ROSTER_NAMESPACE);
    }

    public RosterIq(String element, String namespace) {
        super(element, namespace);
    }

    /**
     * Queues an entry with no subscription attribute and no avatar, so only jid and name are
     * written.
     */
    public void addContactToAdd(String name, String jid) {
        rosterItems.add(new Item(jid, name, null));
    }

    public void addContactToRemove(String jid) {
        // Queues an entry whose subscription attribute is written as remove, e.g. an item with jid
        // a@b, subscription remove and no name or avatar child.
        rosterItems.add(new Item(jid, null, null, RosterPacket.ItemType.remove));
    }

    public void addContactToUpdate(String name, String jid, String avatarUrl, RosterPacket.ItemType itemType) {
        rosterItems.add(new Item(jid, name, avatarUrl, itemType));
    }

    /**
     * Closes the query start tag, then appends each item's XML while holding the list's monitor,
     * so the body is the concatenation of Item.toXML in list order; an empty list yields a query
     * with no children.
     */
    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        synchronized (rosterItems) {
            for (Item item : rosterItems) {
                xml.append(item.toXML());
            }
        }

        return xml;
    }

    public void addItem(Item item) {
        rosterItems.add(item);
    }

    public List<Item> getRosterItems() {
        return rosterItems;
    }

    /**
     * Item represents a roster entry in an {@link RosterIq}.
     */
    public static class Item implements Serializable {
        private String jid;
        private String name;
        private String avatar;
        /**
         * Null means no subscription attribute is written; the four-argument constructor accepts
         * null here, unlike setItemType.
         */
        private RosterPacket.ItemType itemType = null;

        public Item() {
        }

        public Item(String jid, String name) {
            this.jid = jid;
            this.name = name;
        }

        public Item(String jid, String name, String avatar) {
            this.jid = jid;
            this.name = name;
            this.avatar = avatar;
        }

        public Item(String jid, String name, String avatar, RosterPacket.ItemType itemType) {
            this.jid = jid;
            this.name = name;
            this.avatar = avatar;
            this.itemType = itemType;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public RosterPacket.ItemType getItemType() {
            return itemType;
        }

        public void setItemType(RosterPacket.ItemType itemType) {
            // Rejects null, so the subscription of an existing item cannot be cleared through this
            // setter.
            this.itemType = Objects.requireNonNull(itemType, "itemType must not be null");
        }

        /**
         * Writes jid as an attribute, name only when non-null, and subscription from the enum
         * constant's name, e.g. ItemType.remove gives subscription remove; a non-null avatar
         * becomes a child element in the vega:iq:avatar namespace with the value escaped as its
         * text.
         */
        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item")
                    .attribute("jid", jid)
                    .optAttribute("name", name);

            if (itemType != null) {
                xml.optAttribute("subscription", itemType.name());
            }
            xml.rightAngleBracket();
            if (avatar != null) {
                xml.halfOpenElement("avatar");
                xml.attribute("xmlns", "vega:iq:avatar");
                xml.rightAngleBracket();
                xml.escape(avatar);
                xml.closeElement("avatar");
            }
            xml.closeElement("item");
            return xml;
        }

        /**
         * Two items are equal when their jids match, two null jids counting as a match; name,
         * avatar and type are ignored, consistent with hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            return jid != null ? jid.equals(item.jid) : item.jid == null;
        }

        @Override
        public int hashCode() {
            return jid != null ? jid.hashCode() : 0;
        }
    }
}
