/*
 * Image message payload, tagged IMAGE, that exposes its Gson fields through the HasMediaFile and
 * HasPreview interfaces, with getMediaUrl aliasing imageUrl. Static helpers read a MessageEntry's
 * meta info. They turn mediaFilePath into a Uri, and they read imageRevealStep, which tracks how
 * far a pixellated image has been revealed out of IMAGE_REVEAL_STEPS.
 */
package com.quarano.vega.messenger.payloads;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.quarano.vega.db.model.MessageEntry;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;

public class ImagePayload extends MessagePayload implements HasMediaFile, HasPreview {

	/**
	 * Step count at which a pixellated image counts as fully revealed; isImageRevealed compares
	 * the stored step against it.
	 */
	public static final int IMAGE_REVEAL_STEPS = 8;

	// as we have a json reference to object width and height, we use it as an internal class
	// because it will not be exposed in getters and setters
    private class ImageSize implements Serializable {
        @SerializedName("w")
        private String width;
        @SerializedName("h")
        private String height;
    }

    @SerializedName("image_url")
    private String imageUrl;
    /**
     * Serialized as a nested object with w and h strings; it is initialized so the width and
     * height accessors work on a new payload.
     */
    @SerializedName("image_size")
    private ImageSize imageSize = new ImageSize();
    @SerializedName("pixellate_image")
    private boolean pixellateImage;
    @SerializedName("preview_data")
    private String previewData;
    @SerializedName("file_size")
    private Long fileSize;
	@SerializedName("key")
	private String key;
	@SerializedName("hash")
	private String hash;

	public ImagePayload(){
		setType(MessagePayloadTypeEnum.IMAGE);
	}

	/**
	 * Non-pixellated images always count as revealed. Pixellated ones count as revealed only once
	 * imageRevealStep is present and at least 8: "5" gives false and "8" gives true.
	 */
	public boolean isImageRevealed(MessageEntry entry) {
		boolean revealed = true;

		if (this.pixellateImage) {
			if (!entry.getMetaInfo().containsKey("imageRevealStep")) {
				revealed = false;
			} else {
				if (Integer.parseInt((String) entry.getMetaInfo().get("imageRevealStep")) < ImagePayload.IMAGE_REVEAL_STEPS) {
					revealed = false;
				}
			}
		}
		return revealed;
	}

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWidth() {
        return imageSize.width;
    }

    public void setWidth(String width) {
        imageSize.width = width;
    }

    public String getHeight() {
        return imageSize.height;
    }

    public void setHeight(String height) {
        imageSize.height = height;
    }

	@Override
	public String getMediaUrl() {
		return imageUrl;
	}

	@Override
	public void setMediaUrl(String mediaUrl) {
		this.imageUrl = mediaUrl;
	}

    public boolean isPixellateImage() {
        return pixellateImage;
    }

    public void setPixellateImage(boolean pixellateImage) {
        this.pixellateImage = pixellateImage;
    }

	@Override
    public String getPreviewData() {
		return previewData;
	}

	@Override
	public void setPreviewData(String previewData) {
		this.previewData = previewData;
	}

	public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

	/**
	 * An empty string counts as no embedded preview, the same as null.
	 */
	@Override
	public boolean hasPreviewEmbedded() {
		return previewData != null && !previewData.isEmpty();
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

	/**
	 * Turns mediaFilePath into a Uri. It returns null when the path is unset or the file is
	 * missing, and parses the path as-is when it already contains a scheme separator. Otherwise it
	 * builds a FileProvider content Uri under a fixed authority, falling back to a file Uri if the
	 * provider call throws.
	 */
	public static Uri extractInternalUri(MessageEntry messageEntry, Context activityContext) {
		String mediaFilePath = (String) messageEntry.getMetaInfo().get("mediaFilePath");
		if (mediaFilePath == null) {
			return null;
		} else if (mediaFilePath.contains("://")) {
			return Uri.parse(mediaFilePath);
		} else {
			File mediaFile = new File(mediaFilePath);
			if (!mediaFile.exists()) {
				return null;
			}

            try {
                return FileProvider.getUriForFile(activityContext, "com.quarano.vega.media.fileprovider", mediaFile);
            } catch (Exception e) {
                return Uri.fromFile(mediaFile);
            }
		}
	}

	/**
	 * Same resolution as extractInternalUri, except the authority is the app's package name plus
	 * .media.fileprovider and exceptions from the provider are not caught.
	 */
	public static Uri extractUri(MessageEntry messageEntry, Context activityContext) {
		String mediaFilePath = (String) messageEntry.getMetaInfo().get("mediaFilePath");
		if (mediaFilePath == null) {
			return null;
		} else if (mediaFilePath.contains("://")) {
			return Uri.parse(mediaFilePath);
		} else {
			File mediaFile = new File(mediaFilePath);
			if (!mediaFile.exists()) {
				return null;
			}

			return FileProvider.getUriForFile(
					activityContext,
					activityContext.getApplicationContext()
							.getPackageName() + ".media.fileprovider", mediaFile);
		}
	}

	/**
	 * Returns the stored imageRevealStep, or 0 when the key is missing, its value is not a numeric
	 * string, or the cast fails.
	 */
	public static int getRevealStep(MessageEntry messageEntry) {
		int step;

		try {
			// check if this image is already (partially?) revealed
			step = Integer.parseInt((String) messageEntry.getMetaInfo().get("imageRevealStep"));
		} catch (Exception e) {
			step = 0;
		}

		return step;
	}

	/**
	 * Returns true, unlike ContactPayload.
	 */
	@Override
	public boolean hasDownloads() {
		return true;
	}
}
