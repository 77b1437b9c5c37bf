/*
 * Carries a shared contact (vcard, jid, name, MIME type) both as a Gson payload tagged CONTACT and
 * as an Android Parcelable. writeToParcel and the Parcel constructor move the four strings in one
 * fixed order. The type is not carried in the parcel; it is set again on read.
 */
package com.quarano.vega.messenger.payloads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ContactPayload extends MessagePayload implements Parcelable {

    private String vcard;
    private String jid;
    private String name;
    @SerializedName("mime_type")
    private String mimeType;

    public ContactPayload() {
        this.setType(MessagePayloadTypeEnum.CONTACT);
    }

    /**
     * Reads vcard, name, jid and mimeType in exactly the order writeToParcel writes them;
     * reordering either side would swap fields after a round trip.
     */
    protected ContactPayload(Parcel in) {
        setType(MessagePayloadTypeEnum.CONTACT);
        this.vcard = in.readString();
        this.name = in.readString();
        this.jid = in.readString();
        this.mimeType = in.readString();
    }

    public String getVcard() {
        return vcard;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static final Creator<ContactPayload> CREATOR = new Creator<ContactPayload>() {
        @Override
        public ContactPayload createFromParcel(Parcel in) {
            return new ContactPayload(in);
        }

        @Override
        public ContactPayload[] newArray(int size) {
            return new ContactPayload[size];
        }
    };

    @Override
    public int describeContents() {
        return 80100;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.vcard);
        dest.writeString(this.name);
        dest.writeString(this.jid);
        dest.writeString(this.mimeType);
    }

    /**
     * Returns false: every contact field is held in the payload's own strings.
     */
    @Override
    public boolean hasDownloads() {
        return false;
    }
}
