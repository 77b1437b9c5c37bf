/*
 * Handles a new-message push by opening an offline XMPP connection and processing the queued
 * messages through the messenger service. If the first connection attempt fails, it shows a
 * "possible new messages" notification and tries once more. That notification is cancelled only
 * after processing succeeds. Other code can call retryNeeded while processing is underway to force
 * another pass on the same connection. The service and the push process service are held weakly,
 * so a collected service ends the work quietly.
 */
package com.quarano.vega.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.utils.NotificationUtils;
import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.lang.ref.WeakReference;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class MessageReceivedPushTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Weak references let the services be collected while the task is still queued. doInBackground
	 * then returns at once if VegaService is gone.
	 */
	private WeakReference<VegaService> vegaServiceReference;
	private final WeakReference<PushProcessService> pushProcessServiceReference;
	private String processId;
	/**
	 * The notification id and the channel id, which also serves as the notification tag, are
	 * shared by show and cancel so that both target the same notification.
	 */
	public static final int POSSIBLE_MESSAGES_NOTIFICATION_ID = 112;
	public static final String POSSIBLE_MESSAGES_NOTIFICATION_CHANNEL_ID = "possible_messages_channel";

	/**
	 * Ensures stopProcessing is reported only once across the post-execute and cancel callbacks.
	 */
	boolean stopped = false;

	/**
	 * Set through retryNeeded() and consumed by the loop in doInBackground.
	 */
	private boolean retryNeeded = false;

	public MessageReceivedPushTask(VegaService vegaService, PushProcessService pushProcessService, String processId)
	{
		vegaServiceReference = new WeakReference<>(vegaService);
		pushProcessServiceReference = new WeakReference<>(pushProcessService);
		this.processId = processId;
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		final VegaService vegaService = vegaServiceReference.get();

		if (vegaService == null){
			return null;
		}

		NotificationManager mNotificationManager = (NotificationManager) vegaService.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		try{
			AbstractXMPPConnection connection;
			// The first failure records a failed PushMessage event and warns the user before the
			// single retry.
			try{
				connection = vegaService.openOfflineConnection();
			}catch (Exception ex){
				Log.e(PushProcessService.TAG, ex.getMessage(), ex);

				Answers.getInstance().logCustom(new CustomEvent("PushMessage")
					.putCustomAttribute("success", 0));

				//Offline connection couldn't be opened, tell the user there may be new messages
				showPossibleMessagesNotification(vegaService, mNotificationManager);

				try{
					// A second failure ends the task with only a warning, and the
					// possible-messages notification stays visible.
					connection = vegaService.openOfflineConnection();
				}catch (Exception e){
					Log.w(PushProcessService.TAG, e.getMessage(), e);

					return null;
				}
			}

			vegaService.getMessengerService().processOfflineMessages(connection);

			// The flag is cleared before each pass. A retryNeeded() call that arrives during a
			// pass therefore causes exactly one more pass.
			while (retryNeeded){
				retryNeeded = false;

				vegaService.getMessengerService().processOfflineMessages(connection);
			}

			if (mNotificationManager != null){
				// Reached only after processing succeeded, so the warning shown on a first
				// connection failure disappears.
				mNotificationManager.cancel(POSSIBLE_MESSAGES_NOTIFICATION_CHANNEL_ID, POSSIBLE_MESSAGES_NOTIFICATION_ID);
			}

			PushProcessService pushProcessService = pushProcessServiceReference.get();

			if (pushProcessService != null){
				// Cleared only on success. On failure the service's field keeps pointing at this
				// task.
				pushProcessService.messageReceivedPushTask = null;
			}

			Answers.getInstance().logCustom(new CustomEvent("PushMessage")
				.putCustomAttribute("success", 1));
		}catch (Exception ex){
			// Failures during processing are logged and counted with the exception's class name,
			// and the warning notification is left in place.
			Log.e(PushProcessService.TAG, ex.getMessage(), ex);

			Answers.getInstance().logCustom(new CustomEvent("PushMessage")
				.putCustomAttribute("success", 0)
				.putCustomAttribute("error", ex.getClass().getName()));
		}

		return null;
	}

	private void showPossibleMessagesNotification(VegaService vegaService, NotificationManager notificationManager)
	{
		Intent notificationIntent = new Intent(vegaService.getApplicationContext(), MainActivity.class);
		NotificationCompat.Builder mBuilder;

		// On O and later the channel is created once, with default importance, an empty
		// description and an empty vibration pattern.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationChannel channel = notificationManager.getNotificationChannel(POSSIBLE_MESSAGES_NOTIFICATION_CHANNEL_ID);

			if (channel == null){
				channel = NotificationUtils.initChannel(notificationManager, POSSIBLE_MESSAGES_NOTIFICATION_CHANNEL_ID,
						vegaService.getApplicationContext().getString(R.string.possible_new_messages_channel),
						NotificationManager.IMPORTANCE_DEFAULT, "",
						false, false, false, new long[]{});
			}

			mBuilder = new NotificationCompat.Builder(vegaService.getApplicationContext(), channel.getId());
		} else {
			// Below O the channel id is not used for a channel. Low priority plays a role similar
			// to the channel's importance.
			mBuilder = new NotificationCompat.Builder(vegaService.getApplicationContext(), POSSIBLE_MESSAGES_NOTIFICATION_CHANNEL_ID);
			mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		}

		// Tapping the notification opens MainActivity and dismisses the notification.
		mBuilder.setAutoCancel(true)
			.setSmallIcon(R.drawable.notification_icon)
			.setTicker(vegaService.getApplicationContext().getString(R.string.app_name))
			.setWhen(System.currentTimeMillis())
			.setContentTitle(vegaService.getApplicationContext().getString(R.string.possible_new_messages_channel_title))
			.setContentText(vegaService.getApplicationContext().getString(R.string.possible_new_messages_channel_content))
			.setContentIntent(PendingIntent.getActivity(vegaService.getApplicationContext(), 0, notificationIntent, 0));

		android.app.Notification notification = mBuilder.build();

		notificationManager.notify(POSSIBLE_MESSAGES_NOTIFICATION_CHANNEL_ID, POSSIBLE_MESSAGES_NOTIFICATION_ID, notification);
	}

	@Override
	protected void onPostExecute(Void v)
	{
		super.onPostExecute(v);

		if (!stopped){
			stopped = true;

			PushProcessService pushProcessService = pushProcessServiceReference.get();

			if (pushProcessService != null){
				pushProcessService.stopProcessing(processId, true);
			}
		}
	}

	@Override
	protected void onCancelled(Void v)
	{
		super.onCancelled();

		if (!stopped){
			stopped = true;
			PushProcessService pushProcessService = pushProcessServiceReference.get();

			if (pushProcessService != null){
				pushProcessService.stopProcessing(processId, true);
			}
		}
	}

	/**
	 * Requests one more processing pass on the current connection.
	 */
	public void retryNeeded()
	{
		retryNeeded = true;
	}
}
