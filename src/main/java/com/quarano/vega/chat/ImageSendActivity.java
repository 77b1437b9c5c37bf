package com.quarano.vega.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.db.model.ChatEntry;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Confirms an image before it is sent to a chat. The user can mark it tap-to-reveal, so the
 * recipient first sees it pixellated. Send returns RESULT_OK with "tapToReveal", "imagePath" and,
 * when one was given, "imageUri"; back returns RESULT_CANCELED and nothing is sent.
 */
public class ImageSendActivity extends VegaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_send);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ChatEntry chatEntry = (ChatEntry) getIntent().getSerializableExtra(ChatActivityUtils.CHAT_ENTRY);
        if (chatEntry != null) {
            setTitle(chatEntry.getRenderName(this));
        }

        final String imagePath = getIntent().getStringExtra(ChatActivityUtils.IMAGE_PATH);
        final String imageUri = getIntent().getStringExtra(ChatActivityUtils.IMAGE_URI);
        Glide.with(this).load(new File(imagePath)).into((ImageView) findViewById(R.id.imageView));

        final CompoundButton tapToReveal = findViewById(R.id.tap_to_reveal);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent()
                        .putExtra("tapToReveal", tapToReveal.isChecked())
                        .putExtra(ChatActivityUtils.IMAGE_PATH, imagePath);
                if (imageUri != null) {
                    result.putExtra(ChatActivityUtils.IMAGE_URI, imageUri);
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
