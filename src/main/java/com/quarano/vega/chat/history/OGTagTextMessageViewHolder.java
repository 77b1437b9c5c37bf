/*
 * Binds one chat row that shows a text message with a link preview. The text is sized by how many
 * emojis it holds, then set on the body view. Links are added only when the text contains "://" or
 * "@". Each link span is swapped for one that also copies the link on a long press. Last, the
 * payload is passed to a preview controller, which is created once per holder and reused on later
 * binds.
 */
package com.quarano.vega.chat.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.chat.OGTagsPreviewController;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.ui.LongClickLinkMovementMethod;
import com.quarano.vega.ui.LongClickableSpan;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

public class OGTagTextMessageViewHolder extends CommonMessageViewHolder {
    private TextView mMessageBody;
    /**
     * Null until the first bind, then kept for every later bind of this holder.
     */
    private OGTagsPreviewController ogTagsPreviewController;

    public OGTagTextMessageViewHolder(@NonNull View itemView, String chatId, ChatEntry chatEntry) {
        super(itemView, chatId, chatEntry);
        mMessageBody = itemView.findViewById(R.id.message_body);
    }

    @Override
    protected void bind(final BaseCommonMessageAdapter adapter, Context appContext, MessageEntry messageEntry, int position) {
        super.bind(adapter, appContext, messageEntry, position);
        MessagePayload payload = messageEntry.getOrParseMessagePayload();
        String text = payload.getText();
        // A null text becomes the empty string so that the length and contains checks below cannot
        // throw.
        if (text == null) {
            text = "";
        }
        if (EmojiUtils.isOnlyEmojis(text)) {
            // Length counts UTF-16 units, not symbols. For example, an emoji stored as a surrogate
            // pair has length 2 and takes the single-emoji case.
            switch (text.length()) {
                case 6://3 emojis
                    // The size is set only when the current size differs from the target, so a
                    // recycled view already at that size is left as it is.
                    if (mMessageBody.getTextSize() != 23) {
                        ((EmojiTextView) mMessageBody).setEmojiSize(adapter.size_27);
                        mMessageBody.setTextSize(23);
                    }
                    break;
                case 4://2 emoji
                    if (mMessageBody.getTextSize() != 30) {
                        ((EmojiTextView) mMessageBody).setEmojiSize(adapter.size_39);
                        mMessageBody.setTextSize(30);
                    }
                    break;
                case 2://1 emoji
                    if (mMessageBody.getTextSize() != 40) {
                        ((EmojiTextView) mMessageBody).setEmojiSize(adapter.size_50);
                        mMessageBody.setTextSize(40);
                    }
                    break;
                default:
                    if (mMessageBody.getTextSize() != 16) {
                        ((EmojiTextView) mMessageBody).setEmojiSize(adapter.size_16);
                        mMessageBody.setTextSize(16);
                    }
                    break;
            }
        } else {
            // Text that is not all emoji goes back to the normal size, and inline emojis use
            // adapter.emojiSize rather than size_16.
            if (mMessageBody.getTextSize() != 16) {
                ((EmojiTextView) mMessageBody).setEmojiSize(adapter.emojiSize);
                mMessageBody.setTextSize(16);
            }
        }
        mMessageBody.setText(text);
        // The holder is recycled, so link handling left by a previous message is cleared before
        // links are checked again.
        mMessageBody.setMovementMethod(null);
        mMessageBody.setLongClickable(true);
        //linkify stuff
        if (text.contains("://") || text.contains("@")) {
            Linkify.addLinks(mMessageBody, Linkify.ALL);
            // Only when Linkify found at least one URL is the row's own long click turned off, so
            // that a long press on a link goes to LongClickLinkMovementMethod.
            if (mMessageBody.getUrls().length > 0) {
                mMessageBody.setLongClickable(false);
                mMessageBody.setMovementMethod(LongClickLinkMovementMethod.getInstance());
                // The cast assumes the text is a SpannableString after addLinks. The reworked
                // spans are then set back on the view.
                mMessageBody.setText(addLongTap((SpannableString) mMessageBody.getText(), mMessageBody.getUrls()));
            }

        }
        // Created on the first bind so that it can reuse this itemView.
        if (ogTagsPreviewController == null) {
            ogTagsPreviewController = new OGTagsPreviewController(itemView);
        }
        // Called on every bind so the preview follows the current payload, not the one bound
        // before.
        ogTagsPreviewController.setValues(payload);
    }

    /**
     * Each URLSpan is covered by a LongClickableSpan on the same range. A tap is passed to the
     * original span, and a long press copies its URL. The original span is then removed, and the
     * same SpannableString is returned.
     */
    private SpannableString addLongTap(SpannableString spannableString, URLSpan[] urls) {
        for (final URLSpan span : urls) {
            int start = spannableString.getSpanStart(span);
            int end = spannableString.getSpanEnd(span);
            LongClickableSpan longClickableSpan = new LongClickableSpan() {

                @Override
                public void onLongClick(View view) {
                    copyToClipboard(view.getContext(), span.getURL());
                }

                @Override
                public void onClick(View view) {
                    span.onClick(view);
                }
            };
            // Start and end were read before the span is removed, because getSpanStart returns -1
            // for a span that is no longer attached.
            spannableString.setSpan(longClickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.removeSpan(span);
        }
        return spannableString;
    }

    /**
     * The URL is both the clip label and its text. A short toast then confirms the copy.
     */
    private void copyToClipboard(Context context, String url) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(url, url);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show();
    }
}
