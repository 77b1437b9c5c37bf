/*
 * Holds a voice message's fields as Gson maps them from JSON. Through HasMediaFile it exposes the
 * audio URL, key and hash, so code that handles any downloadable payload can read and set them
 * without knowing the payload type.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

/**
 * A voice message. duration holds whole seconds as text, e.g. "12".
 */
public class AudioPayload extends MessagePayload implements HasMediaFile {

    @SerializedName("audio_url")
    private String audioUrl;
    @SerializedName("duration")
    private String duration;
    @SerializedName("key")
    private String key;
    @SerializedName("hash")
    private String hash;

    public AudioPayload() {
        // Every instance is tagged AUDIO, including those Gson builds, because Gson calls a no-arg
        // constructor when one exists.
        setType(MessagePayloadTypeEnum.AUDIO);
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String getMediaUrl() {
        return audioUrl;
    }

    @Override
    public void setMediaUrl(String mediaUrl) {
        // This is the only setter for audioUrl; getAudioUrl and getMediaUrl both read that field.
        this.audioUrl = mediaUrl;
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
}
