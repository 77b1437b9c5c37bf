/*
 * Holds one address-book contact with its phone numbers and jids packed into pipe-separated
 * strings. addPhone appends to both strings, while parsePhones and parseJids split them back into
 * lists. resetPhonesIfNeeded empties both once per instance so a caller can rebuild them with
 * addPhone. Equality uses only id and contactId.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneContactEntry implements Serializable {
    private long id;
    private String name;
    private String photoUrl;
    private long contactId;
    /**
     * Both strings start empty rather than null so addPhone can call contains and isEmpty on them
     * directly.
     */
    private String phonesList = "";
    private String jidsList = "";
    /**
     * Transient, so a deserialized instance starts with false and its next resetPhonesIfNeeded
     * clears the lists again.
     */
    private transient boolean reset = false;

    public void addPhone(String phone, String jidsList) {
        if (!this.phonesList.contains(phone)) {
            if (this.phonesList.isEmpty()) {
                // Pipes are removed from the phone so it cannot break the separator format; for
                // example, "12|34" is stored as "1234".
                this.phonesList = phone.replaceAll("\\|", "");
            } else {
                this.phonesList = this.phonesList + "|" + phone.replaceAll("\\|", "");
            }
        }

        if (!this.jidsList.contains(phone)) {
            if (this.jidsList.isEmpty()) {
                // The jids argument is appended unchanged, so any pipes inside it act as
                // separators for parseJids.
                this.jidsList = jidsList;
            } else {
                this.jidsList = this.jidsList + "|" + jidsList;
            }
        }
    }

    public List<String> parsePhones() {
        if (this.phonesList == null) {
            return new ArrayList<>();
        }
        // Splitting an empty string gives a single empty element, so an entry with no phones
        // yields [""], not an empty list. Arrays.asList returns a fixed-size list, so add or
        // remove on it throws.
        return Arrays.asList(this.phonesList.split("\\|"));
    }

    public void resetPhonesIfNeeded() {
        // Clears only on the first call for this instance; later calls leave any phones added
        // since then untouched.
        if (reset) {
            return;
        }
        reset = true;
        this.phonesList = "";
        this.jidsList = "";
    }

    public List<String> parseJids() {
        if (this.jidsList == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(this.jidsList.split("\\|"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneContactEntry that = (PhoneContactEntry) o;

        // Only id and contactId count; name, photo and both lists are ignored.
        if (id != that.id) return false;
        if (contactId != that.contactId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (contactId ^ (contactId >>> 32));
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getPhonesList() {
        return phonesList;
    }

    public void setPhonesList(String phonesList) {
        this.phonesList = phonesList;
    }


    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getJidsList() {
        return jidsList;
    }

    public void setJidsList(String jidsList) {
        this.jidsList = jidsList;
    }
}
