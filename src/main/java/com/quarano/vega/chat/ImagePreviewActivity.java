package com.quarano.vega.chat;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.db.model.ChatEntry;
import com.bumptech.glide.Glide;

/**
 * Full-screen, zoomable view of one image: a decrypted message image or a contact avatar. The
 * image comes as a URI string in IMAGE_URI; the chat in CHAT_ENTRY names the screen.
 */
public class ImagePreviewActivity extends VegaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ChatEntry chatEntry = (ChatEntry) getIntent().getSerializableExtra(ChatActivityUtils.CHAT_ENTRY);
        if (chatEntry != null) {
            setTitle(chatEntry.getRenderName(this));
        }

        ImageView imageView = findViewById(R.id.imageView);
        Glide.with(this).load(Uri.parse(getIntent().getStringExtra(ChatActivityUtils.IMAGE_URI))).into(imageView);
    }
}
