/*
 * Receives content shared from other apps, stores it in fields, lets the user pick one contact or
 * open chat, and forwards the content to that chat. onCreate dispatches on the shared MIME type to
 * a handler that records the payload type and fills the matching field, or closes the screen when
 * nothing usable arrived. A click on a roster contact or an open chat passes every field to
 * ChatActivityUtils.createShareIntent, with unset ones left null, plus a contact payload built at
 * click time from the stored vCard text, then closes the screen.
 */
package com.quarano.vega.roster.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quarano.vega.R;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.messenger.payloads.ContactPayload;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Telephone;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ShareMessageMemberSelectorActivity extends ContactsSelectionActivity {

    /**
     * Only the field matching type is filled by a handler; the others stay null and are passed on
     * as null.
     */
    private String sharedText;
    private Uri imageUri;
    private Uri videoUri;
    private FilePayload mSelectedFile;
    private String vCardContact;
    private String mimeType;
    private MessagePayloadTypeEnum type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        mimeType = intent.getType();

        // Order matters: the exact text/plain match comes before the prefix checks, and any
        // unmatched single-item type falls through to the generic file path, for example
        // application/pdf goes to handleSendFile.
        if (Intent.ACTION_SEND.equals(action) && mimeType != null) {
            if ("text/plain".equals(mimeType)) {
                handleSendText(intent);
            } else if (mimeType.startsWith("image/")) {
                handleSendImage(intent);
            } else if (mimeType.startsWith("video/")) {
                handleSendVideo(intent);
            } else if(mimeType.equals("text/x-vcard") || mimeType.equals("vnd.android.cursor.item/contact")) {
                handleSendContact(intent, mimeType);
            } else {
                handleSendFile(intent, mimeType);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null) {
            if (mimeType.startsWith("image/")) {
                handleSendMultipleImages(intent);
            }
        } else {
            // Any other action, or a missing MIME type, logs and closes the screen.
            Log.e("ShareMessageMember", "Content cannot be handled. Cancelling.");
            finish();
        }
    }

    private void handleSendFile(Intent intent, String mimeType) {
        try {
            // type is set before the payload is built, so it reads FILE even if building fails; an
            // exception or a null payload both close the screen.
            type = MessagePayloadTypeEnum.FILE;
            mSelectedFile = ChatActivity.buildFilePayload(intent, this);
        } catch (Exception e) {
            Log.e("ShareMessageMember", e.getMessage(), e);
            finish();
        }
        if (mSelectedFile == null) {
            finish();
            return;
        }
    }

    private void handleSendContact(Intent intent, String mimeType) {
        type = MessagePayloadTypeEnum.CONTACT;
        // The vCard arrives as a content URI in EXTRA_STREAM; a FileNotFoundException is only
        // logged, and the null check below then closes the screen.
        Uri contactUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
        ContentResolver contentResolver = this.getContentResolver();
        InputStream is = null;
        try {
            is = contentResolver.openInputStream(contactUri);
        } catch (FileNotFoundException e) {
            Log.e("ShareMessageMember", e.getMessage(), e);
        }
        if (is == null) {
            finish();
            return;
        }
        // The whole vCard is read into memory; on a read error the text read so far is kept, and
        // the stream is closed in finally either way.
        StringBuffer buf = new StringBuffer("");
        int n;
        try {
            // The stream is decoded as UTF-8 and appended one char at a time.
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            while ((n = reader.read()) != -1) {
                buf.append((char)n);
            }
        } catch (IOException e) {
            Log.e("ShareMessageMember", e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.w("ShareMessageMember", e.getMessage(), e);
            }
        }
        // A non-null value is what marks this share as a contact for buildContactPayload.
        vCardContact = buf.toString();
    }

    void handleSendText(Intent intent) {
        type = MessagePayloadTypeEnum.TEXT;
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Only a missing extra cancels; an empty string is accepted.
        if (sharedText == null) {
            Log.e("ShareMessageMember", "Empty text provided. Cancelling");
            finish();
        }
    }

    void handleSendImage(Intent intent) {
        type = MessagePayloadTypeEnum.IMAGE;
        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A missing stream URI closes the screen; the same rule applies to video below.
        if (imageUri == null) {
            Log.e("ShareMessageMember", "Empty image provided. Cancelling");
            finish();
        }
    }

    void handleSendVideo(Intent intent) {
        type = MessagePayloadTypeEnum.VIDEO;
        videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (videoUri == null) {
            Log.e("ShareMessageMember", "Empty video provided. Cancelling");
            finish();
        }
    }

    void handleSendMultipleImages(Intent intent) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public void onVegaContactClick(PhoneContactChattable chattable) {
        super.onVegaContactClick(chattable);
        // The target JID comes from the persisted roster entry of the tapped contact.
        Intent intent = ChatActivityUtils.createShareIntent(getApplicationContext(),
                chattable.getPersistedRosterEntry().getJid(),
                sharedText, imageUri, videoUri, buildContactPayload(), mSelectedFile, type);
        startActivity(intent);
        finish();
    }

    /**
     * Built at click time, after the service is available; returns null for anything that is not a
     * contact share.
     */
    private ContactPayload buildContactPayload() {
        if (vCardContact == null) {
            return null; // Not contact
        }
        ContactPayload contactPayload = new ContactPayload();
        contactPayload.setMimeType(mimeType);
        contactPayload.setVcard(vCardContact);
        try {
            // The current user's JID and the roster repository are both needed below, so this
            // waits for the service first.
            waitForVegaService();
            // The ISO country code derived from the user's own JID is passed with each vCard
            // number to turn it into a JID.
            String accountNumber = PhoneUtils.parseCountryISOCodeFromPrefix(vegaService.getCurrentUserJid(), getApplicationContext());
            List<VCard> vCards = Ezvcard.parse(vCardContact).all();
            // Later values overwrite earlier ones: the last vCard's name wins, and of numbers A
            // (not in roster) and B (in roster) the JID of B is kept; if none match, no JID is
            // set.
            for (VCard vCard : vCards) {
                contactPayload.setName(vCard.getFormattedName().getValue());
                for (Telephone telephone : vCard.getTelephoneNumbers()) {
                    String phoneJid = PhoneUtils.jidFromPhoneNumber(telephone.getText(), accountNumber);
                    if(vegaService.getRosterRepository().getPersistedEntryByJid(phoneJid) != null) {
                        contactPayload.setJid(phoneJid);
                    }
                }
            }
        } catch (Exception e) {
            // Parse or lookup failures are only logged; the payload still goes out with its MIME
            // type and raw vCard.
            Log.w("ShareMessageMember", e.getMessage(), e);
        }
        return contactPayload;
    }

    @Override
    public void onOpenChatClick(OpenChatChattable chattable) {
        super.onOpenChatClick(chattable);
        Intent intent = ChatActivityUtils.createShareIntent(getApplicationContext(),
                chattable.getChatEntry().getJid(), sharedText, imageUri, videoUri, buildContactPayload(),
                mSelectedFile, type);
        startActivity(intent);
        finish();
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.menu_share_message;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_members;
    }

    @Override
    public boolean isMultiSelect() {
        // Single-select, so a single tap on a chat sends the content.
        return false;
    }
}
