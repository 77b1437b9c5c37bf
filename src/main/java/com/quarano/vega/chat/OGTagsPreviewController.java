package com.quarano.vega.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;

/**
 * Fills the link preview part of a history item from the Open Graph fields stored in the message
 * payload. Unlike OGTagsPreviewWidget it fetches nothing; the tags were read when the message was
 * composed. A tap on the preview opens the original URL.
 */
public class OGTagsPreviewController {
    private final TextView mTitle;
    private final TextView mDescription;
    private final TextView mSitename;
    private final ImageView mImage;
    private String originalUrl;

    public OGTagsPreviewController(View itemView) {
        mTitle = itemView.findViewById(R.id.title);
        mDescription = itemView.findViewById(R.id.description);
        mSitename = itemView.findViewById(R.id.sitename);
        mImage = itemView.findViewById(R.id.image);
        View.OnClickListener openUrl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (originalUrl == null) {
                    return;
                }
                try {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(originalUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    // No app handles the URL.
                    Log.w("OGTagsPreviewController", e.getMessage(), e);
                }
            }
        };
        mTitle.setOnClickListener(openUrl);
        mDescription.setOnClickListener(openUrl);
        mSitename.setOnClickListener(openUrl);
        mImage.setOnClickListener(openUrl);
    }

    /**
     * Holders are recycled, so every field is set on each call; empty values hide their view.
     */
    public void setValues(MessagePayload payload) {
        originalUrl = payload.getOgOriginalURL();
        setText(mTitle, payload.getOgTitle());
        setText(mDescription, payload.getOgContentDescription());
        setText(mSitename, payload.getOgSiteName());
        String imageUrl = payload.getOgImageURL();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            mImage.setVisibility(View.VISIBLE);
            ImageUtils.setImageUrl(imageUrl, mImage);
        } else {
            mImage.setImageDrawable(null);
            mImage.setVisibility(View.GONE);
        }
    }

    private static void setText(TextView view, String value) {
        if (value != null && !value.isEmpty()) {
            view.setText(value);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setText("");
            view.setVisibility(View.GONE);
        }
    }
}
