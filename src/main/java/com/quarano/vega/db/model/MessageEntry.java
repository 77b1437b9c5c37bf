/*
 * Represents one stored chat message whose body is a JSON string, parsed lazily into a
 * MessagePayload and cached, together with a string map of per-message metadata and a transient
 * map for UI state. Payload-dependent queries first ask MessageDeliveryStatusEnum.canParsePayload
 * whether the current delivery status allows parsing, then go through getOrParseMessagePayload, so
 * the cache is filled on first use and reused by later checks. Restriction checks (destroy timer,
 * appear date, location, PIN) combine the payload with metadata such as the first-shown time. The
 * can* methods build on these checks to decide which message actions are offered. Changing the
 * body through setMessage or updateMessagePayload keeps the cache in step with the new text.
 */
package com.quarano.vega.db.model;

import android.util.Base64;

import com.quarano.vega.messenger.MessageActionEnum;
import com.quarano.vega.messenger.payloads.CorruptedPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.logging.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class MessageEntry implements Serializable {
    /**
     * String keys; FIRST_TIME_SHOWN, PIN_CODE, DOWNLOAD_STATUS and QUESTION_ANSWERED are looked up
     * in metaInfo by the methods below.
     */
    public static final String LAST_IN_GROUP = "lastInGroup";
    public static final String FIRST_IN_GROUP = "firstInGroup";
    public static final String PIN_CODE = "pinCode";
    public static final String MEDIA_FILE_PATH = "mediaFilePath";
    public static final String MEDIA_PACKED_FILE_PATH = "mediaPackedFilePath";
    public static final String MEDIA_CRYPTO_FILE_PATH = "mediaCryptoFilePath";
    public static final String MEDIA_CRYPTO_FILE_SIZE = "mediaCryptoSize";
    public static final String PREVIEW_FILE_PATH = "previewFilePath";
    public static final String MEDIA_S3_FILE_UPLOAD_ID = "mediaSS3FileUploadId";
    public static final String MEDIA_UPLOADER_FILE_UPLOAD_ID = "mediaUploaderFileUploadId";
    public static final String FIRST_TIME_SHOWN = "firstTimeShown";
    public static final String USER_NAME = "userName";
    public static final String USER_AVATAR = "userAvatar";
    public static final String JID = "jid";

    public static final String UPLOAD_STATUS = "uploadStatus";
    public static final String DOWNLOAD_STATUS = "downloadStatus";
    public static final String LOAD_FORCED = "loadForced";
    public static final String ERROR = "error";
    public static final String IMAGE_REVEAL_STEP = "imageRevealStep";


    public static final String QUESTION_ANSWERED = "questionAnswered";
    /**
     * Answer strings kept next to QUESTION_ANSWERED; hasPendingQuestion only checks whether that
     * key is present, not which of these it holds.
     */
    public static final String ANSWER_YES = "yes";
    public static final String ANSWER_NO = "no";
    public static final String ANSWER_MAYBE = "maybe";
    public static final String ANSWER_CANCEL = "cancel";

    private long id;
    private long chatId;
    private Date timestamp;
    private String message;
    private String stanzaId;
    private String senderJid;
    /**
     * Gatekeeper for payload parsing: when canParsePayload rejects it, getOrParseMessagePayload
     * returns null and most checks below return early.
     */
    private MessageDeliveryStatusEnum deliveryStatus;
    /**
     * Persisted string metadata, so typed values are stored as text and converted on read; for
     * example FIRST_TIME_SHOWN holds a number that is read with Long.valueOf.
     */
    private Map<String, String> metaInfo;
    private boolean actionRequired;

    /**
     * Cache of the parsed body, where null means not parsed yet. A parse failure stores a
     * CorruptedPayload here rather than null, so a broken body is not reparsed on every call.
     */
    private MessagePayload parsedMessagePayload;
    /**
     * Transient, so Java deserialization leaves it null because field initializers do not run for
     * a deserialized object; callers of getUiMetaInfo must cope with that or call setUiMetaInfo.
     */
    private transient Map<String, Object> uiMetaInfo = new HashMap<String, Object>();
    /**
     * Optional type hint; when set, canReply uses it instead of parsing the payload.
     */
    private MessagePayloadTypeEnum messageType;

    /**
     * Not part of equals, hashCode or toString.
     */
    private MessageEntry repliedMessage;

    /**
     * Starts with an empty metaInfo map so the metadata lookups below do not hit null; all other
     * fields keep Java defaults.
     */
    public MessageEntry() {
        this.metaInfo = new HashMap<String, String>();
    }

    /**
     * Builds an unsaved message: id stays 0 until setId is called, and the body is not parsed
     * here.
     */
    public MessageEntry(long chatId, Date timestamp, String message, String stanzaId, String senderJid, MessageDeliveryStatusEnum deliveryStatus) {
        this.chatId = chatId;
        this.timestamp = timestamp;
        this.message = message;
        this.stanzaId = stanzaId;
        this.senderJid = senderJid;
        this.deliveryStatus = deliveryStatus;
        this.metaInfo = new HashMap<String, String>();
        this.actionRequired = false;
    }


    public MessageEntry getRepliedMessage() {
        return repliedMessage;
    }

    public void setRepliedMessage(MessageEntry repliedMessage) {
        this.repliedMessage = repliedMessage;
    }

    /**
     * A null roster entry counts as not sent by the user.
     */
    public boolean isSentByUser(PersistedRosterEntry consultant) {
        if (consultant == null) {
            return false;
        }
        return isSentByUser(consultant.getJid());
    }

    public boolean isSentByUser(String jid) {
        if (this.senderJid == null || jid == null) {
            return false;
        }
        // senderJid is compared as stored, while the argument is reduced to its bare form, so
        // "alice@host/phone" matches a senderJid of "alice@host", but a senderJid that carries a
        // resource never matches.
        return senderJid.equals(XmppStringUtils.parseBareJid(jid));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageEntry that = (MessageEntry) o;

        // Identity is id, chatId, stanzaId and senderJid; timestamp, body, status and metadata are
        // ignored, so the same message before and after a status change compares equal.
        if (id != that.id) return false;
        if (chatId != that.chatId) return false;
        if (stanzaId != null ? !stanzaId.equals(that.stanzaId) : that.stanzaId != null) return false;
        if (senderJid != null ? !senderJid.equals(that.senderJid) : that.senderJid != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, folding each long into an int by XOR of its high
        // and low halves, so equal entries always hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (chatId ^ (chatId >>> 32));
        result = 31 * result + (stanzaId != null ? stanzaId.hashCode() : 0);
        result = 31 * result + (senderJid != null ? senderJid.hashCode() : 0);
        return result;
    }

    /* METHODS FOR OPERATING WITH PAYLOAD AND THEIR META */

    public MessagePayload getOrParseMessagePayload() {
        // The status is checked on every call, so a cached payload is hidden again, with null
        // returned, if the status stops allowing parsing; otherwise the first call parses and
        // later calls reuse the cached object.
        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return null;
        }

        if (parsedMessagePayload == null) {
            this.parsedMessagePayload = parseMessagePayload();
        }
        return this.parsedMessagePayload;
    }

    public MessagePayload parseMessagePayload() {
        try {
            // Any exception from MessagePayload.fromJson is logged and replaced by a
            // CorruptedPayload built with the stanzaId, so callers get a payload object instead of
            // an exception.
            return MessagePayload.fromJson(message);
        } catch (Exception e) {
            Log.e(MessageEntry.class.getSimpleName(), e.getMessage(), e);
            return new CorruptedPayload(stanzaId);
        }
    }

    @Override
    public String toString() {
        return "MessageEntry{" +
                "id=" + id +
                ", chatId=" + chatId +
                ", timestamp=" + timestamp +
                ", stanzaId='" + stanzaId + '\'' +
                ", senderJid='" + senderJid + '\'' +
                ", deliveryStatus=" + deliveryStatus +
                '}';
    }

    /* HELPER METHODS TO CHECK IF MESSAGE HAS SPECIFIC TYPE OF RESTRICTIONS */

    public boolean hasDestroyTimer() {
        // A message whose status forbids parsing reports no timer; the null check below covers
        // getOrParseMessagePayload returning null.
        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return false;
        }

        MessagePayload messagePayload = getOrParseMessagePayload();
        if (messagePayload == null) {
            return false;
        }
        return messagePayload.hasDestroyTimer();
    }

    public boolean hasAppearDateRestrictions() {
        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return false;
        }

        MessagePayload messagePayload = getOrParseMessagePayload();
        return messagePayload.hasAppearDateRestrictions();
    }

    public boolean hasPendingQuestion() {
        MessagePayload messagePayload = getOrParseMessagePayload();
        if (messagePayload == null) {
            return false;
        }

        // getAskQuestion is a Boolean that may be null, and null counts as no question; checking
        // it first avoids unboxing null on the next line.
        if (messagePayload.getAskQuestion() == null) {
            return false;
        }

        if (!messagePayload.getAskQuestion()) {
            return false;
        }

        // Any value stored under QUESTION_ANSWERED, even an empty one, counts as answered.
        return metaInfo.get(QUESTION_ANSWERED) == null;
    }

    public Date calculateTimebombExpiration() {
        String timeShown = metaInfo.get(MessageEntry.FIRST_TIME_SHOWN);
        if (timeShown == null) {
            return null;
        }
        // FIRST_TIME_SHOWN must be a numeric string, since Long.valueOf throws
        // NumberFormatException for anything else; a null result from DateUtils also means no
        // expiry.
        Date firstTimeShown = DateUtils.getDBDateTimeValue(Long.valueOf(timeShown));
        if (firstTimeShown == null) {
            return null;
        }

        // There is no status check here, and getOrParseMessagePayload returns null for statuses
        // that forbid parsing, so callers check the status first, as isTimeBombExpired does.
        MessagePayload payload = getOrParseMessagePayload();
        if (!payload.hasDestroyTimer()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstTimeShown);
        // Expiry is the first-shown time plus getDestroyAfter seconds; for example, first shown at
        // 10:00:00 with getDestroyAfter() of 30 gives 10:00:30.
        calendar.add(Calendar.SECOND, payload.getDestroyAfter());
        return calendar.getTime();
    }

    public boolean isTimeBombExpired(Date currentTime) {
        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return false;
        }

        Date expires = calculateTimebombExpiration();
        if (expires == null) {
            return false;
        }
        // The comparison is strict: with an expiry of 10:00:30 the message is still live at
        // exactly 10:00:30 and expired from 10:00:30.001 on. A missing first-shown time or timer
        // means never expired.
        return expires.before(currentTime);
    }


    public boolean isScheduleAwaitingMessage(Date currentTime, String chatJid) {
        // Messages the user sent themselves are never held back.
        if (isSentByUser(chatJid)) {
            return false;
        }

        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return false;
        }

        MessagePayload messagePayload = getOrParseMessagePayload();
        if (messagePayload == null) {
            return false;
        }
        if (!messagePayload.hasAppearDateRestrictions()) {
            return false;
        }
        // The message waits only while its appear date lies after currentTime; once the two are
        // equal or the date is past, it is no longer awaiting.
        return messagePayload.getAppearDate().after(currentTime);
    }

    public boolean isGPSUnlockAwaitingMessage(String chatJid) {
        if (isSentByUser(chatJid)) {
            return false;
        }

        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return false;
        }

        MessagePayload messagePayload = getOrParseMessagePayload();
        // Any location restriction on a message from someone else counts as awaiting unlock.
        if (messagePayload.hasLocationRestrictions()) {
            return true;
        }
        return false;
    }

    public boolean isPinAwaitingMessage(String chatJid) {
        if (!MessageDeliveryStatusEnum.canParsePayload(deliveryStatus)) {
            return false;
        }

        // Unlike the GPS and schedule checks, this one does not exclude the user's own messages;
        // it is true whenever the payload is PIN protected.
        MessagePayload messagePayload = getOrParseMessagePayload();
        if (messagePayload.isPincodeProtected()) {
            return true;
        }
        return false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        try {
            // Re-parses only when a payload was already cached, so the cache never keeps the old
            // body; if nothing was cached, parsing stays lazy.
            if (this.parsedMessagePayload != null) {
                this.parsedMessagePayload = parseMessagePayload();
            }
        } catch (Exception e) {
            this.parsedMessagePayload = null;
        }
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public MessageDeliveryStatusEnum getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(MessageDeliveryStatusEnum deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public Map<String, String> getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(Map<String, String> metaInfo) {
        this.metaInfo = metaInfo;
    }

    public boolean isActionRequired() {
        return actionRequired;
    }

    public void setActionRequired(boolean actionRequired) {
        this.actionRequired = actionRequired;
    }

    @Deprecated
    public byte[] getEncryptedPayload_() throws JSONException {
        final String body = getMessage();
        final String encPayloadString;
        byte[] encData;
        // A body containing "{" is treated as a JSON object whose "encrypted" field holds the
        // Base64 data; any other body is taken as Base64 itself. Both branches decode with
        // NO_WRAP, and a JSON body without that field throws JSONException.
        if (body.contains("{")) {
            JSONObject crString = new JSONObject(body);
            encPayloadString = crString.getString("encrypted");
            encData = Base64.decode(encPayloadString, Base64.NO_WRAP);
        } else {
            encPayloadString = body;
            encData = Base64.decode(encPayloadString, Base64.NO_WRAP);
        }
        return encData;
    }

    public MediaDownloadStatus getDownloadStatus() {
        // A missing DOWNLOAD_STATUS key means no status and yields null; a present value is handed
        // to MediaDownloadStatus.parse.
        if (!metaInfo.containsKey(MessageEntry.DOWNLOAD_STATUS)) {
            return null;
        }
        return MediaDownloadStatus.parse(metaInfo.get(DOWNLOAD_STATUS));
    }

    public void setDownloadStatus(MediaDownloadStatus status) {
        // null removes the key, so getDownloadStatus returns null again; otherwise the status is
        // stored as its toJson text.
        if (status == null) {
            getMetaInfo().remove(MessageEntry.DOWNLOAD_STATUS);
        } else {
            getMetaInfo().put(MessageEntry.DOWNLOAD_STATUS, status.toJson());
        }
    }


    public boolean hasPinProtectedMetaData() {
        // Only checks that a PIN_CODE entry exists; its value is not compared.
        return metaInfo.containsKey(MessageEntry.PIN_CODE);
    }

    public Map<String, Object> getUiMetaInfo() {
        return uiMetaInfo;
    }

    public void setUiMetaInfo(Map<String, Object> uiMetaInfo) {
        this.uiMetaInfo = uiMetaInfo;
    }


    public boolean isActionAllowed(MessageActionEnum actionEnum) {
        // A message whose status forbids parsing allows no action, and any exception while reading
        // the type, for example when the type is null, also yields false.
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            return  false;
        }
        try {
            MessagePayloadTypeEnum type = getOrParseMessagePayload().getType();
            return type.hasAction(actionEnum);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean canForward(String jid) {
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            return  false;
        }
        try {
            MessagePayload payload = getOrParseMessagePayload();
            // Order matters: the type must allow FORWARD at all, then a pending location unlock
            // blocks, then PIN protection lets only TEXT and LOCATION payloads through, then a
            // future appear date blocks.
            if (!payload.getType().hasAction(MessageActionEnum.FORWARD)) {
                return false;
            }
            if (isGPSUnlockAwaitingMessage(jid)) {
                return false;
            }

            if (isPinAwaitingMessage(jid)) {
                if (payload.getType().equals(MessagePayloadTypeEnum.TEXT)) {
                    return true;
                }
                if (payload.getType().equals(MessagePayloadTypeEnum.LOCATION)) {
                    return true;
                }
                return false;
            }

            // Uses the current clock, so the same message can become forwardable later without any
            // change to its data.
            if (isScheduleAwaitingMessage(new Date(), jid)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception inside these checks results in true.
            return true;
        }
    }



    public boolean canReply() {
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            return  false;
        }
        try {
            // A type set through setMessageType takes precedence, so reply permission can be
            // decided without parsing the body.
            if (messageType != null) {
                return messageType.hasAction(MessageActionEnum.REPLY);
            }
            MessagePayloadTypeEnum type = getOrParseMessagePayload().getType();
            return type.hasAction(MessageActionEnum.REPLY);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean canShare(String jid) {
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            return  false;
        }
        try {
            MessagePayload payload = getOrParseMessagePayload();
            // Same order as canForward without the PIN step, so PIN-protected payloads may be
            // shared if their type allows SHARE.
            if (!payload.getType().hasAction(MessageActionEnum.SHARE)) {
                return false;
            }
            if (isGPSUnlockAwaitingMessage(jid)) {
                return false;
            }

            if (isScheduleAwaitingMessage(new Date(), jid)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean canCopy(String jid) {
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            return  false;
        }
        try {
            MessagePayload payload = getOrParseMessagePayload();
            if (!payload.getType().hasAction(MessageActionEnum.COPY)) {
                return false;
            }
            if (isGPSUnlockAwaitingMessage(jid)) {
                return false;
            }
            // Unlike canForward, PIN protection blocks copying for every payload type.
            if (isPinAwaitingMessage(jid)) {
                return false;
            }
            if (isScheduleAwaitingMessage(new Date(), jid)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean canDelete() {
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            // The default is reversed here: a message whose status forbids parsing can always be
            // deleted, and so can one whose type cannot be read.
            return  true;
        }
        try {
            MessagePayloadTypeEnum payloadType = getOrParseMessagePayload().getType();
            return payloadType.hasAction(MessageActionEnum.DELETE);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean canDeleteBoth(String chatJid) {
        if (!MessageDeliveryStatusEnum.canParsePayload(getDeliveryStatus())) {
            return  true;
        }
        try {
            // This runs after the status check, so a message whose status forbids parsing returns
            // true even if someone else sent it; otherwise only the user's own messages, matched
            // against chatJid in bare form, qualify.
            if (!isSentByUser(chatJid)) {
                return false;
            }
            MessagePayloadTypeEnum payloadType = getOrParseMessagePayload().getType();
            return payloadType.hasAction(MessageActionEnum.DELETE_BOTH);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean shouldUpdateLastAction() {
        // Delegates to isActionAllowed, so it is false for statuses that forbid parsing.
        return isActionAllowed(MessageActionEnum.UPDATE_LAST_ACTION);
    }

    public void setMessageType(MessagePayloadTypeEnum messageType) {
        this.messageType = messageType;
    }

    public MessagePayloadTypeEnum getMessageType() {
        return messageType;
    }

    public void updateMessagePayload(MessagePayload messagePayload) throws JSONException {
        // Serializes the given payload into the body and drops the cache instead of storing the
        // given object, so the next read reparses from the new JSON. If toJson throws
        // JSONException, both body and cache stay unchanged.
        this.message = messagePayload.toJson();
        parsedMessagePayload = null;
    }
}
