/*
 * Shows a shared location as a map image and opens it in a maps app when tapped. The constructor
 * hides the download controls and sets a placeholder icon, bind draws the location image and
 * stores the activity used to start the geo intent, and the style hooks from the parent are turned
 * off.
 */
package com.quarano.vega.chat.history;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.LocationPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.ImageUtils;

public class LocationMessageViewHolder extends ImageAbstractViewHolder implements View.OnCreateContextMenuListener {
    private Activity parentActivity;

    public LocationMessageViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry){
        super(itemView, currentUserJid, chatEntry);

        // These are hidden once here and never shown again, since no download happens for a
        // location.
        retryDownloadButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        donutProgress.setVisibility(View.GONE);
        imageView.setImageResource(R.drawable.ic_my_location_grey_48dp);
        // Android makes a view clickable again in setOnClickListener and long-clickable in
        // setOnCreateContextMenuListener, so both calls below re-enable what these lines turn off.
        imageView.setFocusable(false);
        imageView.setClickable(false);
        imageView.setLongClickable(false);
        imageView.setOnCreateContextMenuListener(this);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageContent();
            }
        });
    }

    private void showMessageContent() {
        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
        if (messagePayload instanceof LocationPayload){
            LocationPayload payload = (LocationPayload) messagePayload;
            // For latitude 52.5 and longitude 13.4 this gives geo:52.5,13.4?q=52.5%2C13.4&z=14;
            // Uri.encode escapes the comma, and z is the zoom level.
            String loc = "geo:"+payload.getLatitude()+","+payload.getLongitude();
            Uri intentUri = Uri.parse(loc+"?q="+ Uri.encode(payload.getLatitude()+","+payload.getLongitude()) + "&z=14");
            Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
            try {
                // parentActivity comes from bind, so a tap before the first bind has no activity
                // to start from.
                parentActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device can show a geo location.
            }
        }
    }

    /**
     * Both style hooks are emptied so the parent does not restyle location rows for sender or
     * receiver.
     */
    @Override
    protected void switchOtherMessageStyle(final Context context) {
        // do nothing
    }

    @Override
    protected void switchMyMessageStyle(Context context, MessageEntry messageEntry) {
        // do nothing
    }

    /**
     * The payload is cast without a check: any other payload type throws ClassCastException here.
     */
    protected void bind(final BaseCommonMessageAdapter mMessageAdapter, final Context context,
                        MessageEntry messageEntry, final Activity parentActivity, int position) {
        this.messageEntry = messageEntry;
        this.parentActivity = parentActivity;

        super.bind(mMessageAdapter, context, messageEntry, position);

        ImageUtils.showLocationImage(
                (LocationPayload) messageEntry.getOrParseMessagePayload(),
                imageView);
    }

    /**
     * No items are added, so no menu entries come from this view.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }
}
