/*
 * Holds the fields common to every chat message payload and converts payloads to and from JSON
 * through the shared JsonUtils.gson instance. Serialization takes the concrete class from the type
 * field's model class, so subclass fields are written too. The lock checks read the optional
 * pincode, appear-date and GPS fields. GPS and link-preview values live in nested GpsLocation and
 * TagsModel objects: the flat getters read them without failing when they are null, and the flat
 * setters create them on first write.
 */
package com.quarano.vega.messenger.payloads;

import com.quarano.vega.utils.json.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;

/**
 * Base abstract class for all message payloads
 *
 */
public abstract class MessagePayload implements Serializable{

    /**
     * Message identifier; the two-argument constructor leaves it null until setId is called.
     */
    protected String id;
    /**
     * Drives toJson, where its model class decides which class Gson serializes this object as.
     */
    protected MessagePayloadTypeEnum type;
    protected String text;
    /**
     * The pincode lock counts only when both this and pincodeSalt are non-null; either one alone
     * leaves isPincodeProtected false.
     */
    @SerializedName("pincode_protected") protected String protectedData;
    @SerializedName("pincode_salt") protected String pincodeSalt;
    /**
     * A null, zero or negative value means no destroy timer, as hasDestroyTimer checks.
     */
    @SerializedName("destroy_after") protected Integer destroyAfter;
    @SerializedName("appear_date") protected Date appearDate;
    @SerializedName("hidden_until_appeared") protected Boolean hiddenUntilAppeared;
    @Deprecated @SerializedName("always_send_full") protected Boolean alwaysSendFull;
    @SerializedName("ask_question") protected Boolean askQuestion;
    /**
     * Counts as a location restriction only once its radius is set; latitude and longitude alone
     * do not.
     */
    @SerializedName("gps_lock") protected GpsLocation gpsLocation;
    @SerializedName("tags") protected TagsModel tags;
    @SerializedName("repliedId") protected String repliedId;
    public MessagePayload(){
    }
    public MessagePayload(String id, MessagePayloadTypeEnum type, String text){
        this.id = id;
        this.type = type;
        this.text = text;
    }
    public MessagePayload(MessagePayloadTypeEnum type, String text){
        this.type = type;
        this.text = text;
    }

    /**
     * Reads a payload from a JSON string with the shared Gson, asking for MessagePayload as the
     * target type.
     */
    public static MessagePayload fromJson(String json) throws JSONException {
        return JsonUtils.gson.fromJson(json, MessagePayload.class);
    }

    /**
     * Same as the string overload, but starts from an already parsed Gson tree.
     */
    public static MessagePayload fromJson(JsonElement json) throws JSONException {
        return JsonUtils.gson.fromJson(json, MessagePayload.class);
    }

    /**
     * Uses the type's model class as the declared type, so Gson writes that class's fields rather
     * than only the base fields. The type must be set first, or type.getModelClass() throws
     * NullPointerException. Being final, it cannot be overridden, so every subclass serializes
     * through this lookup.
     */
    public final String toJson() throws JSONException {
        Class modelType = type.getModelClass();
        return JsonUtils.gson.toJson(this, modelType);
    }

    public String getRepliedId() {
        return repliedId;
    }

    public void setRepliedId(String threadId) {
        this.repliedId = threadId;
    }

    public boolean hasOgTags(){
        return tags != null && tags.hasOgTags();
    }
    /**
     * Example: destroyAfter of 30 gives true, while 0 or null gives false.
     */
    public boolean hasDestroyTimer(){
        return destroyAfter != null && destroyAfter > 0;
    }
    public boolean isPincodeProtected(){
        return pincodeSalt != null && protectedData != null;
    }
    public boolean hasAppearDateRestrictions(){
        return appearDate != null;
    }
    /**
     * Example: a GpsLocation with latitude and longitude but no radius gives false.
     */
    public boolean hasLocationRestrictions() {
        return gpsLocation != null && gpsLocation.getGpsLockRadius() != null;
    }
    /**
     * Combines the appear-date, pincode and location checks; the destroy timer and
     * hiddenUntilAppeared do not count as locks.
     */
    public boolean hasAnyLock(){
        return hasAppearDateRestrictions() || isPincodeProtected() || hasLocationRestrictions();
    }
    /**
     * Base answer is false; the method is not final, so subclasses can override it.
     */
    public boolean hasDownloads(){
        return false;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public MessagePayloadTypeEnum getType() {
        return type;
    }
    public void setType(MessagePayloadTypeEnum type) {
        this.type = type;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getProtectedData() {
        return protectedData;
    }
    public void setProtectedData(String protectedData) {
        this.protectedData = protectedData;
    }
    public String getPincodeSalt() {
        return pincodeSalt;
    }
    public void setPincodeSalt(String pincodeSalt) {
        this.pincodeSalt = pincodeSalt;
    }
    public Integer getDestroyAfter() {
        return destroyAfter;
    }
    public void setDestroyAfter(Integer destroyAfter) {
        this.destroyAfter = destroyAfter;
    }
    public Date getAppearDate() {
        return appearDate;
    }
    public void setAppearDate(Date appearDate) {
        this.appearDate = appearDate;
    }
    public Boolean getHiddenUntilAppeared() {
        return hiddenUntilAppeared;
    }
    public void setHiddenUntilAppeared(Boolean hiddenUntilAppeared) {
        this.hiddenUntilAppeared = hiddenUntilAppeared;
    }
    public Boolean getAlwaysSendFull() {
        return alwaysSendFull;
    }
    public void setAlwaysSendFull(Boolean alwaysSendFull) {
        this.alwaysSendFull = alwaysSendFull;
    }
    public Boolean getAskQuestion() {
        return askQuestion;
    }
    public void setAskQuestion(Boolean askQuestion) {
        this.askQuestion = askQuestion;
    }


    public Double getGpsLockLatitude() {
        return gpsLocation != null ? gpsLocation.getGpsLockLatitude() : null;
    }
    /**
     * Creates the nested GpsLocation on first use even when the passed value is null, so
     * afterwards getGpsLocation no longer returns null.
     */
    public void setGpsLockLatitude(Double gpsLockLatitude) {
        getOrCreateGpsLock().setGpsLockLatitude(gpsLockLatitude);
    }
    /**
     * Lazily creates the nested GpsLocation so the three GPS setters share one object; the
     * assignment inside the conditional both stores and returns it.
     */
    private GpsLocation getOrCreateGpsLock(){
        return gpsLocation == null ? gpsLocation = new GpsLocation() : gpsLocation;
    }
    public Double getGpsLockLongitude() {
        return gpsLocation != null ? gpsLocation.getGpsLockLongitude() : null;
    }
    public void setGpsLockLongitude(Double gpsLockLongitude) {
        getOrCreateGpsLock().setGpsLockLongitude(gpsLockLongitude);
    }
    public Double getGpsLockRadius() {
        return gpsLocation != null ? gpsLocation.getGpsLockRadius() : null;
    }
    public void setGpsLockRadius(Double gpsLockRadius) {
        getOrCreateGpsLock().setGpsLockRadius(gpsLockRadius);
    }

    /**
     * Same lazy creation as getOrCreateGpsLock, shared by the five link-preview setters.
     */
    private TagsModel getOrCreateTags(){
        return tags == null ? tags = new TagsModel() : tags;
    }
    /**
     * Returns null when no tags object exists instead of creating one, so reading never adds a
     * tags object.
     */
    public String getOgTitle() {
        return tags != null ? tags.getOgTitle() : null;
    }
    public void setOgTitle(String ogTitle) {
        getOrCreateTags().setOgTitle(ogTitle);
    }
    public String getOgContentDescription() {
        return tags != null ? tags.getOgContentDescription() : null;
    }
    public void setOgContentDescription(String ogContentDescription) {
        getOrCreateTags().setOgContentDescription(ogContentDescription);
    }
    public String getOgImageURL() {
        return tags != null ? tags.getOgImageURL() : null;
    }
    public void setOgImageURL(String ogImageURL) {
        getOrCreateTags().setOgImageURL(ogImageURL);
    }
    public String getOgSiteName() {
        return tags != null ? tags.getOgSiteName() : null;
    }
    public void setOgSiteName(String ogSiteName) {
        getOrCreateTags().setOgSiteName(ogSiteName);
    }

    public String getOgOriginalURL() {
        return tags != null ? tags.getOgOriginalURL() : null;
    }
    public void setOgOriginalURL(String ogOriginalURL) {
        getOrCreateTags().setOgOriginalURL(ogOriginalURL);
    }

    public GpsLocation getGpsLocation() {
        return gpsLocation;
    }
    /**
     * Replaces the whole nested object, so values set earlier through the flat GPS setters are no
     * longer reachable from this payload.
     */
    public void setGpsLocation(GpsLocation gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public TagsModel getTags() {
        return tags;
    }
    public void setTags(TagsModel tags) {
        this.tags = tags;
    }
}
