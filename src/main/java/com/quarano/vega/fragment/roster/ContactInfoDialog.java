/*
 * Shows a contact's name and avatar along with four action buttons: chat, call, video and info.
 * Each button hides the dialog and forwards the tap to a Callback. The views are looked up in
 * onCreate, so setName, setAvatar and showCalls work only after the dialog has been created, for
 * example by show() or create(). setCallback must be called before any button can be tapped. Every
 * setter returns the dialog so calls can be chained.
 */
package com.quarano.vega.fragment.roster;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.utils.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class ContactInfoDialog extends Dialog implements View.OnClickListener {
    /**
     * Fallback icon shown only while the avatar image failed to load, and hidden once an image
     * arrives.
     */
    private View mUserIcon;
    private ImageView mAvatar;
    private TextView mName;
    /**
     * Receives every button tap; it must be non-null by the time onClick runs.
     */
    private Callback callback;
    private View mInfo, mChat, mCall, mVideo;

    public ContactInfoDialog(Context context) {
        super(context);
    }

    public ContactInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_contact_info);
        // Replaces the window's default background with a transparent one, so only the inflated
        // layout is drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        mAvatar = findViewById(R.id.avatar);
        mName = findViewById(R.id.name);
        mUserIcon = findViewById(R.id.user_icon);

        mCall = findViewById(R.id.call);
        mCall.setOnClickListener(this);
        mChat = findViewById(R.id.chat);
        mChat.setOnClickListener(this);
        mVideo = findViewById(R.id.video);
        mVideo.setOnClickListener(this);
        mInfo = findViewById(R.id.info);
        mInfo.setOnClickListener(this);
    }

    public ContactInfoDialog setName(String name) {
        mName.setText(name);
        return this;
    }

    /**
     * The jid-derived default drawable serves as both placeholder and error image. The listener
     * only toggles mUserIcon and returns false, so Glide still places the placeholder, error or
     * loaded drawable into mAvatar itself.
     */
    public ContactInfoDialog setAvatar(String url, String jid) {
        Context context = mAvatar.getContext();
        int defaultResource = ImageUtils.jidToDefaultResource(mAvatar.getContext(), jid);

        final RequestOptions options = new RequestOptions()
                .placeholder(defaultResource)
                .error(defaultResource);

        Glide.with(context)
                .load(url)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        mUserIcon.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mUserIcon.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(mAvatar);

        return this;
    }

    public ContactInfoDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields assigned in onCreate. Each branch hides
        // the dialog before invoking the callback, and a click from any other view is ignored.
        if (v == mChat) {
            hide();
            callback.onViewChat();
        } else if (v == mCall) {
            hide();
            callback.onCall();
        } else if (v == mVideo) {
            hide();
            callback.onVideoCall();
        } else if (v == mInfo) {
            hide();
            callback.onInfo();
        }
    }

    /**
     * GONE removes both call buttons from the layout instead of leaving empty space, and VISIBLE
     * restores them.
     */
    public ContactInfoDialog showCalls(boolean show) {
        if (show) {
            mCall.setVisibility(View.VISIBLE);
            mVideo.setVisibility(View.VISIBLE);
        } else {
            mCall.setVisibility(View.GONE);
            mVideo.setVisibility(View.GONE);
        }
        return this;
    }

    public interface Callback {
        void onViewChat();

        void onInfo();

        void onCall();

        void onVideoCall();
    }
}
