/*
 * Roster entry that also holds an avatar string; VegaRosterPacketProvider fills it from an avatar
 * child of the item element.
 */
package com.quarano.vega.xmpp.avatar;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.jid.BareJid;

public class VegaRosterItem extends RosterPacket.Item {

    private String avatar;

    public VegaRosterItem(BareJid user, String name) {
        super(user, name);
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
