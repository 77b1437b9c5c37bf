/*
 * Handles a push saying a contact has registered. It shows a "contact joined" notification with
 * call and message actions. In the background it deactivates the contact's active key and, if the
 * contact is not yet in the local roster, adds it on the XMPP server and stores the returned
 * roster items locally. doForegroundTask must run before execute, because it is the only place
 * that loads the roster entry and settles the display name that doInBackground reads. Whichever of
 * onPostExecute or onCancelled runs first reports the process id back to PushProcessService.
 */
package com.quarano.vega.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.NotificationUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.stanzas.RosterIq;
import com.crashlytics.android.Crashlytics;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.jivesoftware.smackx.avatar.UserAvatarManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

public class ContactRegisteredAsyncTask extends AsyncTask<Void, Void, Void>
{
	private final VegaService vegaService;

	private final PushProcessService pushProcessService;

	private final String jid;
	/**
	 * Local roster entry for the contact. It is set only by doForegroundTask, so if execute runs
	 * first it stays null and doInBackground always sends a roster request.
	 */
	private PersistedRosterEntry entry;

	/**
	 * Display name for the notification and the roster request. A null or empty value is replaced
	 * in doForegroundTask.
	 */
	private String name;
	/**
	 * Bound to the main looper, so the large-icon update runs on the main thread after the
	 * notification has been posted.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Guards against calling stopProcessing twice when both the post-execute and cancel callbacks
	 * could fire.
	 */
	private boolean stopped = false;
	private String processId;

	public ContactRegisteredAsyncTask(PushProcessService pushProcessService, VegaService vegaService, String jid, String name, String processId)
	{
		this.pushProcessService = pushProcessService;
		this.vegaService = vegaService;
		this.jid = jid;
		this.name = name;
		this.processId = processId;
	}

	/**
	 * Runs on the caller's thread. It throws XmppStringprepException when the jid cannot be parsed
	 * as an entity bare JID, which can only happen when the phone-number fallback is needed.
	 */
	public void doForegroundTask(final Context context) throws XmppStringprepException
	{
		// The lookup uses the bare JID, so a jid that carries a resource still finds the stored
		// entry.
		entry = vegaService.getRosterRepository().getPersistedEntryByJid(XmppStringUtils.parseBareJid(jid));

		// A name passed by the caller wins. Otherwise the roster name is used, and if there is no
		// roster entry the JID localpart is used: for user@domain, "user" is formatted as a phone
		// number.
		if (name == null || name.isEmpty()){
			if (entry != null){
				name = entry.getName();
			} else {
				name = PhoneUtils.formatPhone(JidCreate.entityBareFrom(jid).getLocalpart().toString(), context);
			}
		}

		// Android O and later need a notification channel. Older releases use the
		// preference-driven vibration and sound that only the legacy path sets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			showChannelNotification(context);
		} else {
			showOldNotification(context);
		}
	}

	private void showOldNotification(Context context){
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("chatJid", jid);

		// The main activity is the root of a cleared task and the chat activity sits on top of it,
		// so pressing back from the chat returns to the main screen. getActivities adds
		// FLAG_ACTIVITY_NEW_TASK to the first intent, which lets CLEAR_TASK take effect.
		Intent startMainDirect = new Intent(context, MainActivity.class);
		startMainDirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		Intent notificationCallIntent = CallActivityUtils.createStartCallIntent(context, false, jid);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "chats_channel_id")
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(context.getString(R.string.contact_joined_notification, name))
			.setContentText(context.getString(R.string.contact_joined_bigger_text))
			.setAutoCancel(true);

		// Request code and notification id are both jid.hashCode(). With FLAG_UPDATE_CURRENT, a
		// repeat notification for the same contact replaces the earlier intent extras instead of
		// stacking a new one.
		PendingIntent pendingIntent = PendingIntent.getActivities(context, jid.hashCode(), new Intent[]{startMainDirect, intent}, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);

		PendingIntent callIntent = PendingIntent.getActivity(context, jid.hashCode(), notificationCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The message action reuses the content intent, so tapping the body and tapping "message"
		// open the same chat.
		mBuilder.addAction(R.drawable.ic_call_black_24dp, context.getString(R.string.call), callIntent)
			.addAction(R.drawable.ic_message_black_24dp, context.getString(R.string.message), pendingIntent);

		// Vibration is on unless the user turned it off. The pattern {0, 100} means no delay, then
		// 100 ms of vibration.
		if (prefs.getBoolean("pref_notifications_vibrate", true)){
			mBuilder.setVibrate(new long[]{0, 100});
		}

		Uri defaultRingtoneUri = null;
		try{
			// The key string doubles as the default value. A ringtone preference that was never
			// set therefore compares equal to it and selects the system notification sound.
			String chatRingtone = prefs.getString("pref_notifications_ringtone", "pref_notifications_ringtone");

			if ("pref_notifications_ringtone".equals(chatRingtone)){
				defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				defaultRingtoneUri = Uri.parse(chatRingtone);
			}
		}catch (Exception ex){
			// Any failure while reading or parsing the stored ringtone falls back to the default
			// notification sound instead of posting without sound.
			defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		mBuilder.setSound(defaultRingtoneUri, AudioManager.STREAM_NOTIFICATION);

		Notification notification = mBuilder.build();

		// Posted without a tag, unlike the channel path, which tags with the jid. The icon update
		// below passes a null tag to match.
		mNotificationManager.notify(jid.hashCode(), notification);

		handler.post(() -> {
			ImageUtils.setNotificationLargeIcon(context, mBuilder, null, jid.hashCode(), entry != null && entry.getAvatar() != null ? entry.getAvatar().getUrl() : null);
		});
	}

	/**
	 * Every step sits inside one try, so a failed key, roster or network call only gets logged.
	 * The task still returns normally and onPostExecute still releases the process.
	 */
	@Override
	protected Void doInBackground(Void... voids)
	{
		try{
			// The contact's active public key is deactivated even when the contact is already
			// known, before the early return below.
			String activeKeyId = vegaService.getKeyManager().getActivePublicKeyId(jid);
			if (activeKeyId != null){
				vegaService.getKeyManager().deactivateKey(jid, activeKeyId);
			}

			// Only contacts missing from the local roster are added on the server.
			if (entry != null){
				Log.d(PushProcessService.TAG, "Contact is already present");

				return null;
			}

			// An IQ of type set that asks the server to add this jid under the resolved name.
			RosterIq request = new RosterIq();
			request.setType(IQ.Type.set);

			request.addContactToAdd(name, jid);

			RosterIq rosterResponse = null;
			// Uses the authenticated connection if one is open, otherwise opens an offline
			// connection. nextResultOrThrow throws on an error reply or a timeout, and the outer
			// catch handles that.
			if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()){
				StanzaCollector collector = vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(request);
				rosterResponse = collector.nextResultOrThrow();
			} else {
				StanzaCollector collector = vegaService.openOfflineConnection().createStanzaCollectorAndSend(request);
				rosterResponse = collector.nextResultOrThrow();
			}

			if (rosterResponse != null){
				RosterIq rosterIq = rosterResponse;

				// Each item in the server's reply is applied locally. Unknown JIDs are created,
				// get their avatar and are published to subscribers; known ones only get their
				// name refreshed.
				for (RosterIq.Item i : rosterIq.getRosterItems()){
					PersistedRosterEntry persistedEntry = vegaService.getRosterRepository().getPersistedEntryByJid(i.getJid());
					if (persistedEntry == null){
						PersistedRosterEntry entryToSave = new PersistedRosterEntry();

						entryToSave.setJid(i.getJid());
						entryToSave.setName(i.getName());
						entryToSave.setType(i.getItemType().toString());

						persistedEntry = vegaService.getRosterRepository().saveOrUpdate(entryToSave);

						// Avatar lookup failures are only logged, so the new entry stays saved and
						// is still announced below.
						try{
							MetadataInfo metadataInfo = UserAvatarManager.fetchMetadataInfo(vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection(), JidCreate.bareFrom(i.getJid()));

							// With published avatar metadata, its URL is stored with the flag set
							// to true. Otherwise the avatar value from the roster item is stored
							// with false.
							if (metadataInfo != null){
								vegaService.getRosterRepository().updateContactAvatar(i.getJid(), metadataInfo.getUrl(), true);
							} else {
								vegaService.getRosterRepository().updateContactAvatar(i.getJid(), i.getAvatar(), false);
							}
						}catch (Exception ex){
							Log.e(PushMessagesService.TAG, ex.getMessage(), ex);
						}

						// Subscribers receive the entry returned by saveOrUpdate, not the unsaved
						// object built above.
						vegaService.getRosterRepository().entriesAddedSubscription().onNext(persistedEntry);
					} else {
						persistedEntry.setName(i.getName());

						vegaService.getRosterRepository().saveOrUpdate(persistedEntry);
					}

					// Runs for every returned item, new or existing.
					RosterRepositoryImpl.feedName(i.getJid(), i.getName());
				}
			}
		}catch (Exception ex){
			Crashlytics.logException(ex);
			Log.e(PushProcessService.TAG, ex.getMessage(), ex);
		}

		return null;
	}

	@TargetApi(26)
	private void showChannelNotification(Context context) throws XmppStringprepException
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = mNotificationManager.getNotificationChannel("contacts_notifications_channel");

		// The channel is created only on first use, with low importance and the vibration pattern
		// {0, 100}. Later runs reuse whatever channel already exists.
		if (channel == null){
			channel = NotificationUtils.initChannel(mNotificationManager,
					"contacts_notifications_channel",
					context.getString(R.string.contact_join_channel),
					NotificationManager.IMPORTANCE_LOW,
					context.getString(R.string.contact_join_channel_name_description),
					false,
					true,
					false,
					new long[]{0, 100});
		}

		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("chatJid", jid);

		Intent startMainDirect = new Intent(context, MainActivity.class);
		startMainDirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		Intent notificationCallIntent = CallActivityUtils.createStartCallIntent(context, false, jid);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel.getId())
				.setSmallIcon(R.drawable.notification_icon)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
				.setContentTitle(context.getString(R.string.contact_joined_notification, name))
				.setContentText(context.getString(R.string.contact_joined_bigger_text))
				.setAutoCancel(true);

		PendingIntent pendingIntent = PendingIntent.getActivities(context, jid.hashCode(), new Intent[]{startMainDirect, intent}, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);

		PendingIntent callIntent = PendingIntent.getActivity(context, jid.hashCode(), notificationCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(R.drawable.ic_call_black_24dp, context.getString(R.string.call), callIntent)
				.addAction(R.drawable.ic_message_black_24dp, context.getString(R.string.message), pendingIntent);

		Notification notification = mBuilder.build();

		// Tagged with the jid and numbered with its hash, so each contact has one notification
		// slot that a later push replaces.
		mNotificationManager.notify(jid, jid.hashCode(), notification);

		handler.post(() -> {
			// Re-targets the same jid tag and id so the avatar is added to the notification just
			// posted. The avatar URL comes from the roster entry, if there is one.
			ImageUtils.setNotificationLargeIcon(context, mBuilder, jid, jid.hashCode(), entry != null && entry.getAvatar() != null ? entry.getAvatar().getUrl() : null);
		});
	}

	@Override
	protected void onPostExecute(Void v)
	{
		super.onPostExecute(v);

		// This task reports false to stopProcessing. The message and missed-call tasks in this
		// package pass true.
		if (!stopped){
			stopped = true;
			pushProcessService.stopProcessing(processId, false);
		}
	}

	@Override
	protected void onCancelled(Void v)
	{
		super.onCancelled();
		if (!stopped){
			stopped = true;
			pushProcessService.stopProcessing(processId, false);
		}
	}
}
