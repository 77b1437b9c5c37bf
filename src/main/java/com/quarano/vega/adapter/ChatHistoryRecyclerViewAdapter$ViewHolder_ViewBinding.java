/*
 * Connects a chat-list row holder to its views. The constructor finds eight child views of the row
 * by id and stores each in the matching holder field. unbind later clears those fields and can
 * succeed only once per binding.
 */
package com.quarano.vega.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatHistoryRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ChatHistoryRecyclerViewAdapter.ViewHolder target;

    public ChatHistoryRecyclerViewAdapter$ViewHolder_ViewBinding(ChatHistoryRecyclerViewAdapter.ViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the id is absent from the row or has another view type,
        // and the quoted field name appears in that error message.
        target.contact_avatar = Utils.findRequiredViewAsType(source, R.id.contact_avatar, "field 'contact_avatar'", CircleImageView.class);
        target.chat_timestamp = Utils.findRequiredViewAsType(source, R.id.chat_timestamp, "field 'chat_timestamp'", TextView.class);
        target.contact_name = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'contact_name'", TextView.class);
        target.chat_preview = Utils.findRequiredViewAsType(source, R.id.chat_preview, "field 'chat_preview'", TextView.class);
        target.mInitials = Utils.findRequiredViewAsType(source, R.id.avatar_initials, "field 'mInitials'", TextView.class);
        target.unread_messages_label = Utils.findRequiredViewAsType(source, R.id.unread_messages_label, "field 'unread_messages_label'", TextView.class);
        target.mMuted = Utils.findRequiredViewAsType(source, R.id.muted, "field 'mMuted'", ImageView.class);
        target.mPinned = Utils.findRequiredViewAsType(source, R.id.pinned, "field 'mPinned'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The target is read into a local and the field is cleared before the views are released,
        // so a second call finds null and throws instead of clearing again.
        ChatHistoryRecyclerViewAdapter.ViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each reference stops the holder from keeping the row's views alive after
        // unbinding.
        target.contact_avatar = null;
        target.chat_timestamp = null;
        target.contact_name = null;
        target.chat_preview = null;
        target.mInitials = null;
        target.unread_messages_label = null;
        target.mMuted = null;
        target.mPinned = null;
    }
}
