/*
 * Static helpers that turn stored message, chat, phone-contact, avatar and group-occupant entries
 * into Gson JSON trees for the web client RPC layer, next to the string names of its event and RPC
 * channels. Both message mappers write the same core fields and hand the payload to mapPayload,
 * which serializes it with Gson and adds file ids built by fileId. Absent values become JsonNull
 * through small helpers. Dates travel as epoch milliseconds, and jsonToDate reverses that.
 * Delivery states are collapsed to a few labels through statusMap, which is filled once when the
 * class loads.
 */
package com.quarano.vega.webclient.rpc;

import android.content.Context;

import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.messenger.payloads.AudioPayload;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.utils.json.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RPCUtils {

    /**
     * Channel and method names go out as plain strings, so changing a value changes the wire name
     * seen by any code that sends or matches it.
     */
    public static final String CHAT_EVENTS = "vega:events:chats";
    public static final String MESSAGE_EVENTS = "vega:events:message";
    public static final String CHAT_STATE_EVENTS = "vega:events:chats:state";
    public static final String CALL_EVENTS = "vega:events:call";
    public static final String CHATS_RPC = "vega:rpc:chats";
    public static final String MESSAGE_RPC = "vega:rpc:message";
    public static final String MESSAGE_HISTORY_RPC = "vega:rpc:message:history";
    public static final String MESSAGE_STATUS_RPC = "vega:rpc:message:status";
    public static final String MY_PROFILE_RPC = "vega:rpc:profile:my";
    public static final String AVATAR_PROFILE_RPC = "vega:rpc:profile:avatar";
    public static final String READ_MESSAGE_RPC = "vega:rpc:message:read";
    public static final String CHATS_LAST_SEEN_RPC = "vega:rpc:chats:last_seen";
    public static final String DELETE_MESSAGE_RPC = "vega:rpc:message:delete";
    public static final String DELETE_CHAT_RPC = "vega:rpc:chats:delete";
    public static final String DELETE_BOTH_MESSAGE_RPC = "vega:rpc:message:delete_both";
    public static final String BLOCK_CHAT_RPC = "vega:rpc:chats:block";
    public static final String PIN_CHAT_RPC = "vega:rpc:chats:pin";
    public static final String MUTE_CHAT_RPC = "vega:rpc:chats:mute";
    public static final String CONTACTS_RPC = "vega:rpc:contacts";
    public static final String MEDIA = "vega:media";
    public static final String MEDIA_CANCEL = "vega:media:cancel";
    /**
     * These two are JSON property keys that mapPayload adds to media payloads, not channel names.
     */
    public static final String MEDIA_FILE_ID = "media_file_id";
    public static final String PREVIEW_FILE_ID = "preview_file_id";
    public static final String MESSAGE_FORWARD_RPC = "vega:rpc:message:forward";
    public static final String MUC_RPC = "vega:rpc:muc";
    public static final String MUC_CREATE_RPC = "vega:rpc:muc:create";
    public static final String MUC_AVATAR_RPC = "vega:rpc:muc:avatar";
    public static final String MUC_DELETE_RPC = "vega:rpc:muc:delete";
    public static final String UNLOCK_PIN_MESSAGE_RPC = "vega:rpc:message:unlock:pin";
    public static final String BLOCKED_JIDS = "vega:rpc:chats:block:list";
    public static final String UNBLOCK_CHAT_RPC = "vega:rpc:chats:unblock";
    public static final String REVEAL_PIXELATED_MESSAGE_RPC = "vega:rpc:message:reveal_pixelated";
    public static final String MUC_MEMBER_REMOVE_RPC = "vega:rpc:muc:member:remove";
    public static final String MUC_LEAVE_RPC = "vega:rpc:muc:leave";
    public static final String MUC_MEMBER_RPC = "vega:rpc:muc:member";
    public static final String STATUS_PROFILE_RPC = "vega:rpc:profile:status";

    /**
     * Convenience overload that maps into a fresh packet.
     */
    public static final WebAPIPacket mapMessageToPacket(MessageEntry me, ChatEntry ce) {
        return mapMessageToPacket(me, ce, new WebAPIPacket());
    }

    /**
     * Puts eight keys into packet.getValues(), replacing any entries already stored under those
     * keys, and returns the same packet. Sender jid, stanza id and chat jid go straight into
     * JsonPrimitive, which rejects null, whereas timestamp and status map null to JsonNull.
     */
    public static final WebAPIPacket mapMessageToPacket(MessageEntry me, ChatEntry ce, WebAPIPacket packet) {
        packet.getValues().put("id", new JsonPrimitive(me.getId()));
        packet.getValues().put("from", new JsonPrimitive(me.getSenderJid()));
        packet.getValues().put("stanzaId", new JsonPrimitive(me.getStanzaId()));
        packet.getValues().put("timestamp", RPCUtils.dateToJson(me.getTimestamp()));
        packet.getValues().put("status", statusToJson(me.getDeliveryStatus()));
        packet.getValues().put("chatId", new JsonPrimitive(ce.getId()));
        packet.getValues().put("chatJid", new JsonPrimitive(ce.getJid()));
        packet.getValues().put("payload", mapPayload(me));
        return packet;
    }

    /**
     * A missing payload yields JSON null. Otherwise the Gson tree gets file ids derived from the
     * message id, so for message id 42 an image gains media_file_id "42_mediaFilePath" and
     * preview_file_id "42_previewFilePath". Audio and file payloads get only the media id, and
     * other payload types get no extra keys.
     */
    public static JsonElement mapPayload(MessageEntry me) {
        MessagePayload mp = me.getOrParseMessagePayload();
        if (mp == null) {
            return JsonNull.INSTANCE;
        }
        // The cast relies on Gson producing an object for the payload; a tree of any other shape
        // would throw ClassCastException here.
        JsonObject payload = (JsonObject) JsonUtils.gson.toJsonTree(mp);
        if (mp instanceof ImagePayload) {
            payload.addProperty(MEDIA_FILE_ID, fileId(me, "mediaFilePath"));
            payload.addProperty(PREVIEW_FILE_ID, fileId(me, "previewFilePath"));
        } else if (mp instanceof VideoPayload) {
            payload.addProperty(MEDIA_FILE_ID, fileId(me, "mediaFilePath"));
            payload.addProperty(PREVIEW_FILE_ID, fileId(me, "previewFilePath"));
        } else if (mp instanceof AudioPayload) {
            payload.addProperty(MEDIA_FILE_ID, fileId(me, "mediaFilePath"));
        } else if (mp instanceof FilePayload) {
            payload.addProperty(MEDIA_FILE_ID, fileId(me, "mediaFilePath"));
        }
        return payload;
    }


    /**
     * Builds the same message fields as mapMessageToPacket but as a standalone object, with the
     * chat jid under "jidCandidates" as a single string. Because addProperty turns a null string
     * into JsonNull, a null stanzaId is accepted here, while "from" and the chat jid still must be
     * non-null.
     */
    public static final JsonObject mapMessage(MessageEntry me, ChatEntry ce) {
        JsonObject json;
        json = new JsonObject();
        json.addProperty("id", me.getId());
        json.addProperty("stanzaId", me.getStanzaId());
        json.add("from", new JsonPrimitive(me.getSenderJid()));
        json.add("chatId", new JsonPrimitive(ce.getId()));
        json.add("jidCandidates", new JsonPrimitive(ce.getJid()));
        json.add("timestamp", dateToJson(me.getTimestamp()));
        json.add("status", statusToJson(me.getDeliveryStatus()));
        json.add("payload", mapPayload(me));
        return json;
    }

    /**
     * Type is always the fixed string "VegaPhoneContact". The avatar comes from the persisted
     * roster entry when one exists and is JSON null otherwise, while jid and name may be null.
     */
    public static JsonObject mapContact(PhoneContactChattable phoneContactChattable, Context context) {
        JsonObject json = new JsonObject();
        json.add("jid", nullablePrimitive(phoneContactChattable.getSomeJid()));
        json.add("type", new JsonPrimitive("VegaPhoneContact"));
        json.add("avatar", mapAvatar(
                phoneContactChattable.getPersistedRosterEntry() != null ?
                        phoneContactChattable.getPersistedRosterEntry().getAvatar() :
                        null
        ));
        json.add("name", nullablePrimitive(phoneContactChattable.getName()));
        return json;
    }

    public static JsonElement nullablePrimitive(String string) {
        if (string != null) {
            return new JsonPrimitive(string);
        }
        return JsonNull.INSTANCE;
    }

    /**
     * Jid, preview and render name go into JsonPrimitive directly and must be non-null. The three
     * date fields may be null and then become JSON null.
     */
    public static final JsonObject mapChat(ChatEntry ce, Context context) {
        JsonObject json = new JsonObject();
        json.add("id", new JsonPrimitive(ce.getId()));
        json.add("jid", new JsonPrimitive(ce.getJid()));
        json.add("latestAction", dateToJson(ce.getLatestAction()));
        json.add("type", chatTypeToJson(ce.getType()));
        json.add("muteUntil", dateToJson(ce.getMuteUntil()));
        json.add("preview", new JsonPrimitive(ce.getPreview()));
        json.add("unreadMessages", new JsonPrimitive(ce.getUnreadMessages()));
        json.add("avatar", mapAvatar(ce.getAvatar()));
        json.add("name", new JsonPrimitive(ce.getRenderName(context)));
        json.add("pinnedOn", dateToJson(ce.getPinnedOn()));
        return json;
    }

    /**
     * An entry with no URL counts as no avatar, so a client sees null even when an id and jid are
     * stored.
     */
    private static JsonElement mapAvatar(RosterAvatarEntry avatarEntry) {
        if (avatarEntry == null) {
            return JsonNull.INSTANCE;
        }
        if (avatarEntry.getUrl() == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject result = new JsonObject();
        result.add("id", new JsonPrimitive(avatarEntry.getId()));
        result.add("jid", new JsonPrimitive(avatarEntry.getJid()));
        result.add("url", new JsonPrimitive(avatarEntry.getUrl()));
        return result;
    }

    /**
     * Sends the enum constant's name(), so renaming a constant changes the string clients receive.
     */
    private static JsonElement chatTypeToJson(ChatEntry.ChatTypeEnum cte) {
        if (cte == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(cte.name());
    }

    /**
     * Null input and states missing from statusMap both give JSON null. For example, NEW_PACKING
     * maps to "NEW" and RECEIVED_ACKED to "DELIVERED".
     */
    private static JsonElement statusToJson(MessageDeliveryStatusEnum mdse) {
        if (mdse == null) {
            return JsonNull.INSTANCE;
        }
        String status = statusMap.get(mdse);
        if (status == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(status);
    }

    /**
     * Epoch milliseconds, so a date 1000 ms after the epoch becomes the number 1000.
     */
    public static JsonElement dateToJson(Date date) {
        if (date == null) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(date.getTime());
    }

    /**
     * Inverse of dateToJson that accepts a missing element or JSON null; a value that is not
     * numeric makes getAsLong throw.
     */
    public static Date jsonToDate(JsonElement el) {
        if (el == null) {
            return null;
        }
        if (el.isJsonNull()) {
            return null;
        }
        return new Date(el.getAsLong());
    }

    public static JsonPrimitive fileIdJson(MessageEntry me, String s) {
        return new JsonPrimitive(fileId(me, s));
    }

    /**
     * Joins the message id and the key with an underscore, so id 7 and "mediaFilePath" give
     * "7_mediaFilePath". Media and preview ids of one message therefore differ only by suffix.
     */
    public static String fileId(MessageEntry me, String s) {
        return me.getId() + "_" + s;
    }

    /**
     * Many internal delivery states collapse into five labels: NEW, SENT, DELIVERED, READ and
     * ERROR. A state added to the enum but not put here maps to JSON null in statusToJson.
     */
    public static final Map<MessageDeliveryStatusEnum, String> statusMap = new HashMap<>();

    static {
        statusMap.put(MessageDeliveryStatusEnum.DELIVERED, "DELIVERED");
        statusMap.put(MessageDeliveryStatusEnum.ERROR, "ERROR");
        // Encryption failures in either direction are reported as plain ERROR.
        statusMap.put(MessageDeliveryStatusEnum.ERROR_ENCRYPTION_RECEIVED, "ERROR");
        statusMap.put(MessageDeliveryStatusEnum.ERROR_ENCRYPTION_SENT, "ERROR");
        statusMap.put(MessageDeliveryStatusEnum.NEW, "NEW");
        statusMap.put(MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY, "NEW");
        statusMap.put(MessageDeliveryStatusEnum.NEW_PACKED, "NEW");
        statusMap.put(MessageDeliveryStatusEnum.NEW_PACKING, "NEW");
        statusMap.put(MessageDeliveryStatusEnum.NEW_RECEIVED, "NEW");
        statusMap.put(MessageDeliveryStatusEnum.NEW_SENDING, "NEW");
        // Received states are reported the same as DELIVERED.
        statusMap.put(MessageDeliveryStatusEnum.RECEIVED, "DELIVERED");
        statusMap.put(MessageDeliveryStatusEnum.RECEIVED_ACKED, "DELIVERED");
        // Read states from either side are reported as READ.
        statusMap.put(MessageDeliveryStatusEnum.RECIPIENT_READ, "READ");
        statusMap.put(MessageDeliveryStatusEnum.RECIPIENT_READ_ACKED, "READ");
        statusMap.put(MessageDeliveryStatusEnum.SENDER_READ, "READ");
        statusMap.put(MessageDeliveryStatusEnum.SENT, "SENT");
    }

    /**
     * Jid and name may be null, but affiliation must be non-null because name() is called on it
     * before nullablePrimitive.
     */
    public static JsonObject mapMucMember(MUCOccupantEntry mucOccupantEntry) {
        JsonObject json = new JsonObject();
        json.add("jid", nullablePrimitive(mucOccupantEntry.getJid()));
        json.add("name", nullablePrimitive(mucOccupantEntry.getName()));
        json.add("affiliation", nullablePrimitive(mucOccupantEntry.getAffiliation().name()));
        json.add("avatar", mapAvatar(mucOccupantEntry.getAvatar()));
        return json;
    }
}
