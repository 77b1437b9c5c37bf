/*
 * Lists every kind of message payload, each with a numeric id, the message actions allowed on it
 * and the payload class used to serialize it. MessagePayload.toJson asks the entry for its model
 * class, MessageSerializer writes the numeric id into the JSON "type" field, and valueOf(int) maps
 * an id back to its entry. Ids 0 to 13 cover chat messages, while the negative ids mark internal
 * app data.
 */
package com.quarano.vega.messenger.payloads;

import com.quarano.vega.messenger.MessageActionEnum;

public enum MessagePayloadTypeEnum {
    /**
     * TEXT is the only type that offers COPY; IMAGE, VIDEO, CONTACT and FILE offer SHARE instead.
     */
    TEXT(0, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.COPY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, TextPayload.class),

    IMAGE(1, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.SHARE,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, ImagePayload.class),

    VIDEO(2, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.SHARE,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, VideoPayload.class),

    LOCATION(3, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, LocationPayload.class),

    AUDIO(4, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, AudioPayload.class),
    //message to notify locked messages by pincode
    @Deprecated
    PINCODE_LOCKED(5, new MessageActionEnum[]{}, null),

    /**
     * This entry and PINCODE_LOCKED are built with a null model class, so getModelClass returns
     * null for them.
     */
    @Deprecated
    STICKER(6, new MessageActionEnum[]{
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, null),
    /**
     * Call entries allow delete and info but no reply or forward.
     */
    CALL(7, new MessageActionEnum[]{
            MessageActionEnum.DELETE,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, CallPayload.class),
    MISSED_CALL(8, new MessageActionEnum[]{
            MessageActionEnum.DELETE,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, MissedCallPayload.class),

    GROUP_CHAT_EVENT(9, new MessageActionEnum[]{
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, GroupChatEventPayload.class),
    /**
     * With an empty action array, hasAction returns false for every action.
     */
    GROUP_CHAT_SECRET(10, new MessageActionEnum[]{}, GroupChatSecretPayload.class),
    @Deprecated
    GROUP_CHAT_SECRET_REQUEST(11, new MessageActionEnum[]{}, GroupChatSecretRequestPayload.class),
    CONTACT(12, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.SHARE,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, ContactPayload.class),
    FILE(13, new MessageActionEnum[]{MessageActionEnum.REPLY,
            MessageActionEnum.DELETE,
            MessageActionEnum.DELETE_BOTH,
            MessageActionEnum.FORWARD,
            MessageActionEnum.SHARE,
            MessageActionEnum.INFO,
            MessageActionEnum.UPDATE_LAST_ACTION}, FilePayload.class),


    // internal app data
    KEY_EXCHANGE_EVENT(-1, new MessageActionEnum[]{
            MessageActionEnum.INFO}, KeyExchangePayload.class),
    /**
     * Internal entries allow only INFO.
     */
    CORRUPTED(-2, new MessageActionEnum[]{
            MessageActionEnum.INFO}, CorruptedPayload.class);


    /**
     * Numeric id that MessageSerializer writes. It matches ordinal() for ids 0 to 13 but not for
     * the internal entries, which use negative values.
     */
    private int id;
    private MessageActionEnum[] allowedActions;
    private Class modelClass;
    MessagePayloadTypeEnum(int id, MessageActionEnum[] allowedActions, Class modelClass){
        this.id = id;
        this.allowedActions = allowedActions;
        this.modelClass = modelClass;
    }
    public Class getModelClass() {
        return modelClass;
    }

    public int getId() {
        return id;
    }
    /**
     * Linear search over values() that returns null for an unknown id such as 14, so callers must
     * check the result. It overloads the built-in valueOf(String) rather than replacing it.
     */
    public static MessagePayloadTypeEnum valueOf(int id) {
        for (MessagePayloadTypeEnum messagePayloadTypeEnum : values()) {
            if(id == messagePayloadTypeEnum.getId()){
                return messagePayloadTypeEnum;
            }
        }
        return null;
    }
    /**
     * Comparing with == is enough because each enum constant is a single instance; a null action
     * matches nothing and gives false.
     */
    public boolean hasAction(MessageActionEnum action){
        for(MessageActionEnum action1 : allowedActions){
            if(action1 == action){
                return true;
            }
        }
        return false;
    }
}
