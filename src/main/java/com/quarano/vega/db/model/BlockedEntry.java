/*
 * Holds one blocked entry as a serializable record: a numeric id, the jid kept as a plain String
 * and a BlockingType tag, with getEntityBareJid parsing the String into a typed jid when asked.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class BlockedEntry implements Serializable {

    private long id;
    private String jid;
    private BlockingType type;

    public enum BlockingType {
        CONTACT(0),
        MUC(1),
        MUC_CONTACT(2);

        private int weight;
        private BlockingType(int weight) {
            this.weight = weight;
        }
        public int getWeight() {
            return weight;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public BlockingType getType() {
        return type;
    }

    public void setType(BlockingType blockingType) {
        this.type = blockingType;
    }

    /**
     * Parses the stored String on each call. A null jid gives null, and a String that fails XMPP
     * stringprep surfaces as an unchecked RuntimeException wrapping the cause.
     */
    public EntityBareJid getEntityBareJid() {
        if (jid == null) {
            return null;
        }
        try {
            return JidCreate.entityBareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
    }
}
