/*
 * Receives Firebase push messages and hands each one to PushProcessService with the RemoteMessage
 * as an intent extra. A wake lock is enabled before the hand-off.
 */
package com.quarano.vega.push;

import android.content.Intent;

import com.quarano.vega.utils.WakeLock;
import com.quarano.vega.utils.logging.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessagesService extends FirebaseMessagingService
{
	public static final String TAG = "PushMessagesService";
	public static final String REMOTE_MESSAGE_KEY = "REMOTE_MESSAGE_KEY";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(TAG, "Push message from " + remoteMessage.getFrom() + " received: " + remoteMessage.getData());

		// Enabled before startService, so the device stays awake while PushProcessService picks up
		// the message.
		WakeLock.enable(getApplication());
		android.util.Log.d(TAG, "DEBAGGING onMessageReceived: " + remoteMessage);

		Intent intent = new Intent(this, PushProcessService.class);
		// The RemoteMessage is sent as a Parcelable extra under REMOTE_MESSAGE_KEY.
		intent.putExtra(REMOTE_MESSAGE_KEY, remoteMessage);

		startService(intent);
	}
}
