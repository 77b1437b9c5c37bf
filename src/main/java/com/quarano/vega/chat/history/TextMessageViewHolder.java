/*
 * Binds one plain text chat row. The text is sized by how many emojis it holds and set on the body
 * view. Linkify then always runs. If it finds URLs, each link span is swapped for one that also
 * copies the link on a long press, and the row's long click is turned off. If it finds none, the
 * default handling is restored. The reply header is shown whenever the shared holder shows its
 * reply layout.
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
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.ui.LongClickLinkMovementMethod;
import com.quarano.vega.ui.LongClickableSpan;
import com.quarano.vega.ui.ReplyTopLayout;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

public class TextMessageViewHolder extends CommonMessageViewHolder {
    private TextView mMessageBody;
    /**
     * Header that shows the quoted message when this row is a reply.
     */
    private ReplyTopLayout replyTopLayout;

    public TextMessageViewHolder(@NonNull View itemView, String chatId, ChatEntry chatEntry) {
        super(itemView, chatId, chatEntry);
        mMessageBody = itemView.findViewById(R.id.message_body);
        replyTopLayout = itemView.findViewById(R.id.replyTopLayout);
    }

    @Override
    protected void bind(final BaseCommonMessageAdapter adapter, Context appContext, MessageEntry messageEntry, int position) {
        super.bind(adapter, appContext, messageEntry, position);
        MessagePayload payload = messageEntry.getOrParseMessagePayload();
        String text = payload.getText();
        // A null text becomes the empty string so that the length check and Linkify do not fail.
        if (text == null) {
            text = "";
        }
        if (EmojiUtils.isOnlyEmojis(text)) {
            // Length counts UTF-16 units, so an emoji stored as a surrogate pair counts as 2. For
            // example, three such emojis give length 6.
            switch (text.length()) {
                case 6://3 emojis
                    // Size and emoji size change only when the current text size differs from the
                    // target, so a recycled view at that size is left as it is.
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
            // Text that is not all emoji uses adapter.emojiSize for its inline emojis.
            if (mMessageBody.getTextSize() != 16) {
                ((EmojiTextView) mMessageBody).setEmojiSize(adapter.emojiSize);
                mMessageBody.setTextSize(16);
            }
        }
        mMessageBody.setText(text);
        // Unlike the preview row, links are looked for in every message, so a bare domain or phone
        // number can become a link too.
        Linkify.addLinks(mMessageBody, Linkify.ALL);
        if (mMessageBody.getUrls().length > 0) {
            mMessageBody.setLongClickable(false);
            mMessageBody.setMovementMethod(LongClickLinkMovementMethod.getInstance());
            // The cast assumes addLinks left the text as a SpannableString. The reworked spans are
            // then set back on the view.
            mMessageBody.setText(addLongTap((SpannableString) mMessageBody.getText(), mMessageBody.getUrls()));
        } else {
            mMessageBody.setMovementMethod(null);
            mMessageBody.setLongClickable(true);
        }
    }

    /**
     * Each URLSpan is replaced by a LongClickableSpan on the same range. A tap is passed to the
     * original span, and a long press copies its URL. The same SpannableString is returned,
     * changed in place.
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
            spannableString.setSpan(longClickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The original is removed only after its bounds were read. Removing it first would
            // make getSpanStart return -1.
            spannableString.removeSpan(span);
        }
        return spannableString;
    }

    /**
     * The URL serves as both clip label and clip text. A short toast confirms the copy.
     */
    private void copyToClipboard(Context context, String url) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(url, url);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * The shared reply layout is shown first, then this row's own reply header.
     */
    @Override
    protected void showReplyLayout(Context appContext) {
        super.showReplyLayout(appContext);
        replyTopLayout.showReplyLayout();
    }
}
