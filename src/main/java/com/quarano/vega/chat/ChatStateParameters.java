/*
 * A mutable Serializable pair that holds a chat together with a Smack ChatState. Serializing it
 * also needs the ChatEntry to be serializable, or it throws NotSerializableException.
 */
package com.quarano.vega.chat;

import com.quarano.vega.db.model.ChatEntry;

import java.io.Serializable;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatStateParameters implements Serializable {
    private ChatEntry chat;
    private ChatState chatState;

    public ChatStateParameters(ChatEntry chat, ChatState chatState) {
        this.chat = chat;
        this.chatState = chatState;
    }

    public ChatEntry getChat() {
        return chat;
    }

    public void setChat(ChatEntry chat) {
        this.chat = chat;
    }

    public ChatState getChatState() {
        return chatState;
    }

    public void setChatState(ChatState chatState) {
        this.chatState = chatState;
    }
}
