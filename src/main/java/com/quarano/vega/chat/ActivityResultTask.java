/*
 * Handles a result returned to the chat screen off the UI thread. It first waits for the
 * activity's service, then for contact-add results registers the new contact through the roster
 * repository. Finally it hops to the UI thread to act on image, camera, gallery, place, contact
 * and file results. The observer and error logger it creates receive this task so they can reach
 * the activity.
 */
package com.quarano.vega.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

class ActivityResultTask extends AsyncTask<Void, Void, Void> {
    final ChatActivity chatActivity;
    final int requestCode;
    final int resultCode;
    final Intent data;

    ActivityResultTask(ChatActivity activity, int requestCode, int resultCode, Intent data) {
        super();
        this.chatActivity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    protected Void doInBackground(Void... params) {
        // Called before anything below reads the activity's vegaService.
        this.chatActivity.waitForVegaService();
        // A cancelled result is ignored, but for the camera's.
        if ((this.requestCode == ChatActivity.REQUEST_ADD_TO_CONTACTS || this.requestCode == 10100) && this.resultCode == Activity.RESULT_OK) {
            // An OK result here is expected to carry an intent whose data is the contact's URI.
            Uri contactUri = this.data.getData();
            // The add runs asynchronously; failures go to ContactAddErrorLogger and completion
            // goes to ContactAddedObserver, which reloads the chat entry.
            this.chatActivity.vegaService.getRosterRepository().onContactAdded(this.chatActivity.getApplicationContext(), new ContactAddErrorLogger(this), contactUri).subscribe(new ContactAddedObserver(this));
        }

        // Result handling touches views and activity fields, so it runs on the UI thread. Only the
        // first matching branch runs, and unmatched results do nothing.
        this.chatActivity.runOnUiThread(() -> {
            if (this.requestCode == ChatActivity.REQUEST_IMAGE_SEND && this.resultCode == Activity.RESULT_OK) {
                // Reads the tapToReveal extra (default false), imagePath and imageUri before
                // sending; an absent imageUri leaves the previous mSelectedImageUrl in place.
                this.chatActivity.mTapToReveal = this.data.getBooleanExtra("tapToReveal", false);
                this.chatActivity.mSelectedImagePath = this.data.getStringExtra("imagePath");
                String imageUri = this.data.getStringExtra("imageUri");
                if (imageUri != null) {
                    this.chatActivity.mSelectedImageUrl = Uri.parse(imageUri);
                }

                this.chatActivity.sendMessage();
            } else if (this.requestCode == ChatActivity.REQUEST_CAMERA_IMAGE && this.resultCode == Activity.RESULT_OK) {
                // Reads no extras, so the send relies on the image path already held by the
                // activity.
                this.chatActivity.sendMessage();
            } else if (this.requestCode == ChatActivity.REQUEST_CAMERA_IMAGE) {
                // no photo taken: the next send is the typed text
                this.chatActivity.mSelectedImagePath = null;
            } else if (this.requestCode == ChatActivity.REQUEST_GALLERY && this.resultCode == Activity.RESULT_OK) {
                this.chatActivity.onImageOrVideoFromGallerySelected(this.data);
            } else if (this.requestCode == 1200 && this.resultCode == Activity.RESULT_OK) {
                this.chatActivity.onPlaceSelected(this.data);
            } else if (this.requestCode == ChatActivity.REQUEST_CONTACT && this.resultCode == Activity.RESULT_OK) {
                this.chatActivity.onContactToSendSelected(this.data);
            } else if (this.requestCode == ChatActivity.REQUEST_FILE && this.resultCode == Activity.RESULT_OK) {
                this.chatActivity.onFileToBeSentSelected(this.data);
            }

        });
        return null;
    }
}
