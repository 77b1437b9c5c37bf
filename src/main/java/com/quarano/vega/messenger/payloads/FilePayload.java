/*
 * Describes a document message that Gson fills from JSON and that a Parcel can carry between
 * Android components. HasMediaFile maps the media URL onto url, alongside key and hash, so shared
 * media code treats it like other downloadable payloads. The Parcel constructor and writeToParcel
 * form one pair and must change together.
 */
package com.quarano.vega.messenger.payloads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A document message. Only url, name, size and mimeType go through a Parcel, which carries a
 * picked or shared file to ChatActivity before it is sent.
 */
public class FilePayload extends MessagePayload implements HasMediaFile, Parcelable {

    private String url;
    private String name;
    private Long size;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("key")
    private String key;
    @SerializedName("hash")
    private String hash;

    public FilePayload() {
        setType(MessagePayloadTypeEnum.FILE);
    }

    /**
     * Reads in the order writeToParcel writes: url, name, size, mimeType.
     */
    protected FilePayload(Parcel in) {
        // The Parcel carries no type, so it is set again here, while key and hash stay null after
        // unparcelling.
        setType(MessagePayloadTypeEnum.FILE);
        this.url = in.readString();
        this.name = in.readString();
        // Pairing readValue with writeValue lets a null size survive the round trip, which writing
        // a primitive long could not; a non-null value comes back as a Long.
        this.size = (Long) in.readValue(Long.class.getClassLoader());
        this.mimeType = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getMediaUrl() {
        return url;
    }

    @Override
    public void setMediaUrl(String mediaUrl) {
        this.url = mediaUrl;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public boolean hasDownloads() {
        return true;
    }

    /**
     * Android's Parcelable machinery looks up this static field to rebuild single instances and
     * arrays of them.
     */
    public static final Creator<FilePayload> CREATOR = new Creator<FilePayload>() {
        @Override
        public FilePayload createFromParcel(Parcel in) {
            return new FilePayload(in);
        }

        @Override
        public FilePayload[] newArray(int size) {
            return new FilePayload[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here must be read at the same position in the Parcel constructor, or every
        // later field is read shifted.
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeValue(this.size);
        dest.writeString(this.mimeType);
    }
}
