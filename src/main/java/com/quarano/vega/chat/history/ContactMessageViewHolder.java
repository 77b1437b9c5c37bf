/*
 * Renders a shared contact card in the chat history with the contact's name and an add-contact
 * action. Only when the card carries a JID does it also show a send-message action and offer chat
 * and call items in the context menu. bind parses the ContactPayload and stores it, with the
 * message entry, in fields that the click and menu handlers read later, so bind must run before
 * any tap. Add-contact writes the card's vCard to a temporary .vcf file and hands it to a viewer
 * through the app's FileProvider. Taps on the avatar, name, bubble or menu icon all open the same
 * context menu.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.ContactPayload;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Registered as both the click and the context-menu listener on several child views, so one
 * handler serves the avatar, name, bubble, menu icon and add-contact view.
 */
public class ContactMessageViewHolder extends CommonMessageViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {

    private ImageView mAvatar;
    private TextView mName;
    /**
     * May be null when the inflated layout has no add-contact view; every use is null-checked.
     */
    private View mAddContact;
    private View mSendMessage;
    private ContactPayload contactPayload;

    private MessageEntry messageEntry;
    private final ChatActivity parentActivity;
    private ImageView contextMenu;
    /**
     * May also be null, depending on the layout; every use is null-checked.
     */
    private View mSeparator;

    public ContactMessageViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry, ChatActivity parentActivity) {
        super(itemView, currentUserJid, chatEntry);
        this.parentActivity = parentActivity;
        mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
        mName = (TextView) itemView.findViewById(R.id.contact_name);
        mSendMessage = itemView.findViewById(R.id.chat);
        mAddContact = itemView.findViewById(R.id.add_contact);
        contextMenu = (ImageView) itemView.findViewById(R.id.context_menu);
        mSeparator = itemView.findViewById(R.id.separator);
    }

    @Override
    protected void bind(BaseCommonMessageAdapter adapter, Context context, MessageEntry messageEntry, int position) {
        // Stored before the rest of bind so that the add-contact handler later names the vCard
        // file after this message's stanza id.
        this.messageEntry = messageEntry;

        super.bind(adapter, context, messageEntry, position);

        // Assumes the adapter routes only contact messages here; any other payload type fails this
        // cast.
        contactPayload = (ContactPayload) messageEntry.getOrParseMessagePayload();

        // Used only as a marker that the add-contact view exists before its constraints are
        // rewritten.
        ConstraintLayout.LayoutParams lp = null;

        if (mAddContact != null) {
            lp  = (ConstraintLayout.LayoutParams)mAddContact.getLayoutParams();
        }

        // A contact without a JID cannot be chatted with or called, so the send action and
        // separator are hidden and add-contact is re-anchored. Both branches set every state
        // explicitly because a recycled holder may still show the other layout.
        if (contactPayload.getJid() != null) {
            mSendMessage.setVisibility(View.VISIBLE);
            if (mSeparator != null) {
                mSeparator.setVisibility(View.VISIBLE);
            }
            if (lp != null) {
                ConstraintSet constraints = new ConstraintSet();
                // Cloning requires itemView to be a ConstraintLayout; the edited set is applied
                // back so that add-contact starts right after the separator.
                constraints.clone((ConstraintLayout) itemView);
                constraints.connect(mAddContact.getId(), ConstraintSet.START, R.id.separator, ConstraintSet.END, 0);
                constraints.applyTo((ConstraintLayout) itemView);
            }
        } else {
            mSendMessage.setVisibility(View.GONE);
            if (mSeparator != null) {
                mSeparator.setVisibility(View.GONE);
            }
            if (lp != null) {
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone((ConstraintLayout) itemView);
                // With the separator gone, add-contact is pinned to the start of top_line instead.
                constraints.connect(mAddContact.getId(), ConstraintSet.START, R.id.top_line, ConstraintSet.START, 0);
                constraints.applyTo((ConstraintLayout) itemView);
            }
        }

        contextMenu.setOnClickListener(this);
        contextMenu.setOnCreateContextMenuListener(this);
        mAvatar.setOnClickListener(this);
        mAvatar.setOnCreateContextMenuListener(this);
        mName.setOnClickListener(this);
        mName.setOnCreateContextMenuListener(this);
        mMessageWidget.setOnClickListener(this);
        mMessageWidget.setOnCreateContextMenuListener(this);
        if (mAddContact != null) {
            mAddContact.setOnClickListener(this);
            mAddContact.setOnCreateContextMenuListener(this);
        }
        // Replaced on each bind; it reads the contactPayload field at tap time, so it targets the
        // most recently bound contact. The current chat activity is finished before the new chat
        // for that JID starts.
        mSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentActivity == null) {
                    return;
                }
                parentActivity.finish();
                parentActivity.startActivity(ChatActivityUtils.createChatIntent(context, contactPayload.getJid()));
            }
        });

        mName.setText(contactPayload.getName());
    }

    @Override
    public void onClick(View v) {
        if (v == mAddContact) {
            FileOutputStream fos = null;
            try {
                Intent contactIntent = new Intent();
                contactIntent.setAction(Intent.ACTION_VIEW);
                // The file is named after the message's stanza id. getBytes below uses the
                // platform default charset.
                File tempFile = IOUtils.createTempFile(parentActivity, messageEntry.getStanzaId(), ".vcf");
                fos = new FileOutputStream(tempFile);
                fos.write(contactPayload.getVcard().getBytes());
                // Closed here so the data is flushed before the viewer opens it; the finally block
                // closes again only on the failure path and ignores errors.
                fos.close();
                // Grants the receiving app read access to the FileProvider URI for this intent
                // only.
                contactIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contactIntent.setDataAndType(FileProvider.getUriForFile(parentActivity, "com.quarano.vega.media.fileprovider", tempFile),
                        contactPayload.getMimeType() != null ? contactPayload.getMimeType() : "text/x-vcard");
                parentActivity.startActivityForResult(contactIntent, 10100);
            } catch (IOException e) {
                // A failure is only logged; the user gets no feedback and no intent is started.
                Log.e("ContactMessageView", e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
        } else if (v == mAvatar || v == mMessageWidget || v == mName || contextMenu == v) {
            // Always anchored on the menu icon, whichever of these views was tapped.
            parentActivity.openContextMenu(contextMenu);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A hidden send action means the contact has no JID, so no chat or call items are offered.
        if (mSendMessage.getVisibility() != View.VISIBLE) {
            return;
        }
        // The same listener is attached to several views. If the chat item is already in the menu,
        // the items were added earlier, and adding them again would duplicate them.
        if (menu.findItem(19300) != null) {
            return;
        }
        menu.add(Menu.NONE, 19300, 0, v.getContext().getResources().getString(R.string.chat))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Like the send button, this leaves the current chat before opening the
                        // one for the contact's JID.
                        parentActivity.finish();
                        parentActivity.startActivity(ChatActivityUtils.createChatIntent(parentActivity, contactPayload.getJid()));
                        return true;
                    }
                });
        menu.add(Menu.NONE, 19100, 0, v.getContext().getResources().getString(R.string.audio_call))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The boolean is the only difference from the video item below, which
                        // passes true.
                        CallActivityUtils.startDirectCall(parentActivity, false, contactPayload.getJid());
                        return true;
                    }
                });
        menu.add(Menu.NONE, 19200, 0, v.getContext().getResources().getString(R.string.video_call))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        CallActivityUtils.startDirectCall(parentActivity, true, contactPayload.getJid());
                        return true;
                    }
                });
    }
}
