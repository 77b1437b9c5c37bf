/*
 * Chat list row for an address book contact, holding its name, photo, phone numbers and jids, plus
 * an optional roster entry that marks it as a messenger contact. Priority and view type depend on
 * whether that roster entry is present, and equality rests only on the phone contact entry.
 */
package com.quarano.vega.db.model.chat;

import com.quarano.vega.db.model.ChattableEntryTypeEnum;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.PhoneContactEntry;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class PhoneContactChattable extends Chattable {
    private String photo;
    private List<String> numbers = new ArrayList<>();
    private List<String> jids = new ArrayList<>();
    private String name;
    private PhoneContactEntry phoneContactEntry;
    private PersistedRosterEntry persistedRosterEntry;
    private Presence presence;

    public PhoneContactChattable() {
        super(ChattableEntryTypeEnum.PHONE_CONTACT);
    }

    public PhoneContactChattable copy() {
        // Shallow copy: the new object shares the same numbers and jids list instances, so
        // changing a list through one shows in the other.
        PhoneContactChattable contactModel = new PhoneContactChattable();
        contactModel.photo = this.photo;
        contactModel.name = this.name;
        contactModel.numbers = this.numbers;
        contactModel.jids = this.jids;
        contactModel.phoneContactEntry = this.phoneContactEntry;
        contactModel.persistedRosterEntry = this.persistedRosterEntry;
        contactModel.presence = this.presence;
        return contactModel;
    }

    @Override
    public boolean containsKey(String key) {
        // The name matches case-insensitively; phone numbers match only as raw case-sensitive
        // substrings of the stored text.
        if (name != null && name.toLowerCase().contains(key.toLowerCase())) {
            return true;
        }
        for (String num : numbers) {
            if (num.contains(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Chattable c2) {
        // Higher priority sorts first: with priorities 2 for this and 5 for c2 the result is 5 - 2
        // = 3, placing this after c2. Equal priorities fall back to case-insensitive name order,
        // with a null name treated as empty. Assumes c2 is also a phone contact, or the cast
        // throws ClassCastException.
        if (getPriority() != c2.getPriority()) {
            return c2.getPriority() - getPriority();
        }
        String name1 = getName() != null ? getName() : "";
        String name2 = ((PhoneContactChattable) c2).getName() != null ? ((PhoneContactChattable) c2).getName() : "";
        return name1.compareToIgnoreCase(name2);
    }

    @Override
    public String toString() {
        return "PhoneContactChattable{" +
                "name='" + name + '\'' +
                ", jids=" + jids +
                '}';
    }

    @Override
    public boolean isSame(Chattable another) {
        // Another phone contact is the same when equals holds, that is when the phone contact
        // entries are equal; an open chat is the same when its jid is in this contact's jid list.
        if (another instanceof PhoneContactChattable) {
            return equals(another);
        } else if (another instanceof OpenChatChattable) {
            return jids.contains(((OpenChatChattable) another).getChatEntry().getJid());
        } else {
            return false;
        }
    }

    @Override
    public int getViewTypeId() {
        // Contacts with a roster entry use view type 2, plain phone contacts use 3.
        if (isVegaContact()) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public int getPriority() {
        // Ignores the entry type set in the constructor and picks the priority from roster
        // membership, so attaching or clearing a roster entry changes sort order.
        if (isVegaContact()) {
            return ChattableEntryTypeEnum.VEGA_CONTACT.getPriority();
        }
        return ChattableEntryTypeEnum.PHONE_CONTACT.getPriority();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneContactChattable that = (PhoneContactChattable) o;

        // Only the phone contact entry decides equality, so two objects whose entries are both
        // null count as equal whatever their names or jids; hashCode follows the same rule.
        return phoneContactEntry != null ? phoneContactEntry.equals(that.phoneContactEntry) : that.phoneContactEntry == null;
    }

    @Override
    public int hashCode() {
        return phoneContactEntry != null ? phoneContactEntry.hashCode() : 0;
    }

    public boolean isVegaContact() {
        return persistedRosterEntry != null;
    }

    public String getPhoto() {
        return this.photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public List<String> getJids() {
        return jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PhoneContactEntry getPhoneContactEntry() {
        return this.phoneContactEntry;
    }

    public void setPhoneContactEntry(PhoneContactEntry phoneContactEntry) {
        this.phoneContactEntry = phoneContactEntry;
    }

    public PersistedRosterEntry getPersistedRosterEntry() {
        return this.persistedRosterEntry;
    }

    public void setPersistedRosterEntry(PersistedRosterEntry persistedRosterEntry) {
        this.persistedRosterEntry = persistedRosterEntry;
    }

    public Presence getPresence() {
        return this.presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    public String getSomeJid() {
        // Returns the first jid in list order, or null when the contact has no jids.
        if (!jids.isEmpty()) {
            return jids.get(0);
        } else {
            return null;
        }
    }
}
