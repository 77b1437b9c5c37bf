package com.quarano.vega.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Handles an activity result on a background thread, because it first waits for the Vega service.
 */
class ChatActivity$17 extends AsyncTask<Void, Void, Void> {
    final ChatActivity chatActivity;
    final int requestCode;
    final int resultCode;
    final Intent data;

    ChatActivity$17(ChatActivity activity, int requestCode, int resultCode, Intent data) {
        super();
        this.chatActivity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    protected Void doInBackground(Void... params) {
        // Must come first, because the roster repository call below goes through vegaService.
        this.chatActivity.waitForVegaService();
        // -1 is Activity.RESULT_OK; a cancelled result is ignored, but for the camera's.
        if ((this.requestCode == 1600 || this.requestCode == 10100) && this.resultCode == -1) {
            Uri contactUri = this.data.getData();
            this.chatActivity.vegaService.getRosterRepository().onContactAdded(this.chatActivity.getApplicationContext(), new ChatActivity$17$2(this), contactUri).subscribe(new ChatActivity$17$1(this));
        }

        // The handlers touch views, so they run on the UI thread. Request codes not listed here do
        // nothing.
        this.chatActivity.runOnUiThread(() -> {
            if (this.requestCode == 1050 && this.resultCode == -1) {
                this.chatActivity.mTapToReveal = this.data.getBooleanExtra("tapToReveal", false);
                this.chatActivity.mSelectedImagePath = this.data.getStringExtra("imagePath");
                // imageUri is optional. When it is absent, mSelectedImageUrl keeps its previous
                // value.
                String imageUri = this.data.getStringExtra("imageUri");
                if (imageUri != null) {
                    this.chatActivity.mSelectedImageUrl = Uri.parse(imageUri);
                }

                this.chatActivity.sendMessage();
            } else if (this.requestCode == 1001 && this.resultCode == -1) {
                this.chatActivity.sendMessage();
            } else if (this.requestCode == 1001) {
                // no photo taken: the next send is the typed text
                this.chatActivity.mSelectedImagePath = null;
            } else if (this.requestCode == 1100 && this.resultCode == -1) {
                this.chatActivity.onImageOrVideoFromGallerySelected(this.data);
            } else if (this.requestCode == 1200 && this.resultCode == -1) {
                this.chatActivity.onPlaceSelected(this.data);
            } else if (this.requestCode == 9600 && this.resultCode == -1) {
                this.chatActivity.onContactToSendSelected(this.data);
            } else if (this.requestCode == 9450 && this.resultCode == -1) {
                this.chatActivity.onFileToBeSentSelected(this.data);
            }

        });
        return null;
    }
}
