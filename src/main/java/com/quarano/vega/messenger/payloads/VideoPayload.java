/*
 * Holds a video message as Gson maps it: JSON names come from the SerializedName annotations, with
 * width and height nested under video_size as w and h. The constructor marks the payload as VIDEO
 * through setType. The HasMediaFile and HasPreview methods are thin accessors over the same
 * fields. Code that handles media can therefore read and set the URL, key, hash and preview
 * without knowing this class.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A video message. Width and height come as text from the media metadata, duration holds whole
 * seconds as text, and previewData an embedded Base64 JPEG of a frame.
 */
public class VideoPayload extends MessagePayload implements HasMediaFile, HasPreview {

    // kept as a nested object in json, like the image size
    private class VideoSize implements Serializable {
        @SerializedName("w")
        private String width;
        @SerializedName("h")
        private String height;
    }

    @SerializedName("video_url")
    private String videoUrl;
    @SerializedName("video_size")
    private VideoSize videoSize = new VideoSize();
    @SerializedName("duration")
    private String duration;
    @SerializedName("preview_data")
    private String previewData;
    @SerializedName("file_size")
    private Long fileSize;
    @SerializedName("key")
    private String key;
    @SerializedName("hash")
    private String hash;

    public VideoPayload() {
        setType(MessagePayloadTypeEnum.VIDEO);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getWidth() {
        return videoSize.width;
    }

    public void setWidth(String width) {
        videoSize.width = width;
    }

    public String getHeight() {
        return videoSize.height;
    }

    public void setHeight(String height) {
        videoSize.height = height;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String getPreviewData() {
        return previewData;
    }

    @Override
    public void setPreviewData(String previewData) {
        this.previewData = previewData;
    }

    @Override
    public boolean hasPreviewEmbedded() {
        return previewData != null && !previewData.isEmpty();
    }

    @Override
    public String getMediaUrl() {
        return videoUrl;
    }

    @Override
    public void setMediaUrl(String mediaUrl) {
        this.videoUrl = mediaUrl;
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
