/*
 * Shows a location-locked message as a static map image centred on the lock coordinates with a red
 * marker, plus a label giving the lock radius. Tapping the image passes the bound entry to the
 * GPSLockClickListener given in bind, so bind must run before any tap. Own and other-message
 * styling are overridden to do nothing, and the image's context menu stays empty.
 */
package com.quarano.vega.chat.history;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.chat.GPSLockClickListener;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.ImageUtils;

public class GPSLockedMessageViewHolder extends CommonMessageViewHolder implements View.OnCreateContextMenuListener {

    private Activity parentActivity;
    private MessageEntry messageEntry;
    private ImageView imageView;
    private LinearLayout GPSLockLayout;
    private TextView GPSLockRadius;
    private ImageView GPSLockImage;
    private GPSLockClickListener gpsLockClickListener;

    public GPSLockedMessageViewHolder(View v, String currentUserJid, ChatEntry chatEntry) {
        super(v, currentUserJid, chatEntry);
        // setClipToOutline exists only from API level 21, so older devices skip clipping the
        // bubble's contents to its outline.
        if (Build.VERSION.SDK_INT >= 21) {
            mMessageWidget.setClipToOutline(true);
        }
        imageView = (ImageView) v.findViewById(R.id.imageView);
        GPSLockLayout = (LinearLayout) v.findViewById(R.id.GPSLockLayout);
        GPSLockRadius = (TextView) v.findViewById(R.id.GPSLockRadius);
        GPSLockImage = (ImageView) v.findViewById(R.id.GPSLockImage);
        // This holder's onCreateContextMenu adds no items, so the menu stays empty.
        imageView.setOnCreateContextMenuListener(this);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageContent();
            }
        });
    }

    private void showMessageContent() {
        gpsLockClickListener.onGPSLockClick(messageEntry);
    }

    /**
     * An overload that carries the activity and the click listener, not an override of the
     * four-argument bind. The fields are set before super.bind so that taps after binding reach
     * the current entry.
     */
    protected void bind(BaseCommonMessageAdapter adapter, Context context, MessageEntry messageEntry, Activity parentActivity, GPSLockClickListener gpsLockClickListener, int position) {
        this.messageEntry = messageEntry;
        this.parentActivity = parentActivity;
        this.gpsLockClickListener = gpsLockClickListener;

        super.bind(adapter, context, messageEntry, position);

        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();

        // The same latitude,longitude pair fills both the map centre and the marker; zoom, pixel
        // size and scale are fixed.
        String src =
                "https://maps.google.com/maps/api/staticmap?center="
                        + messagePayload.getGpsLockLatitude() + "," + messagePayload.getGpsLockLongitude()
                        + "&zoom=15&size=" + "350x" + "300"
                        + "&sensor=false" + "&scale=2" + "&markers=color:red%7Clabel:A%7C"
                        + messagePayload.getGpsLockLatitude() + "," + messagePayload.getGpsLockLongitude();
        // The radius is truncated to a whole number, so 150.7 becomes 150.
        GPSLockRadius.setText(context.getString(R.string.lock_radius_label,
                Integer.valueOf(messagePayload.getGpsLockRadius().intValue())));
        ImageUtils.setImageUrl(src, imageView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * These empty overrides skip the base class's own and other-message styling for this message
     * type.
     */
    @Override
    protected void switchMyMessageStyle(Context context, MessageEntry messageEntry) {
        //do nothing
    }

    @Override
    protected void switchOtherMessageStyle(Context context) {
        // do nothing
    }
}
