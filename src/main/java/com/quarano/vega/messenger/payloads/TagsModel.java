/*
 * Holds the link-preview fields of a message payload under short JSON keys and reports whether any
 * preview data is present.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TagsModel implements Serializable {

    /**
     * JSON keys drop the og prefix of the field names; for example, ogTitle is read and written as
     * title.
     */
    @SerializedName("title") protected String ogTitle;
    @SerializedName("contentDescription") protected String ogContentDescription;
    @SerializedName("imageURL") protected String ogImageURL;
    @SerializedName("siteName") protected String ogSiteName;
    @SerializedName("originalURL") protected String ogOriginalURL;

    /**
     * Only title, image URL and original URL count, so a model with just a site name or
     * description gives false.
     */
    public boolean hasOgTags(){
        return ogTitle != null || ogImageURL != null || ogOriginalURL != null;
    }
    public String getOgTitle() {
        return ogTitle;
    }
    public void setOgTitle(String ogTitle) {
        this.ogTitle = ogTitle;
    }
    public String getOgContentDescription() {
        return ogContentDescription;
    }
    public void setOgContentDescription(String ogContentDescription) {
        this.ogContentDescription = ogContentDescription;
    }
    public String getOgImageURL() {
        return ogImageURL;
    }
    public void setOgImageURL(String ogImageURL) {
        this.ogImageURL = ogImageURL;
    }
    public String getOgSiteName() {
        return ogSiteName;
    }
    public void setOgSiteName(String ogSiteName) {
        this.ogSiteName = ogSiteName;
    }
    public String getOgOriginalURL() {
        return ogOriginalURL;
    }
    public void setOgOriginalURL(String ogOriginalURL) {
        this.ogOriginalURL = ogOriginalURL;
    }
}
