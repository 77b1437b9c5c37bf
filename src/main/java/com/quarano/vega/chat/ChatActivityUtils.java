/*
 * Static helpers that build the Intents for the chat screens, using the key constants below as
 * extras so that each receiving activity can read them back. Some helpers start an activity
 * themselves: one opens an avatar, others share a photo or video through a chooser, and one opens
 * a file message in an external viewer. createChatShortcut checks that the launcher can pin
 * shortcuts, loads the chat avatar with Glide on an RxJava io thread, and then passes an icon to
 * createShortcut. The app's round icon is used when there is no avatar URL or the load fails.
 * createShortcut reuses createChatIntent as the shortcut's target.
 */
package com.quarano.vega.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.VideoPlayerActivity;
import com.quarano.vega.chat.info.ChatKeyDetailsActivity;
import com.quarano.vega.chat.info.DirectChatInfoActivity;
import com.quarano.vega.chat.info.MucChatInfoActivity;
import com.quarano.vega.chat.info.media.ChatMediaActivity;
import com.quarano.vega.chat.info.media.MediaPreviewActivity;
import com.quarano.vega.chat.settings.ChatColorsActivity;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.ContactPayload;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.roster.contacts.AddMembersActivity;
import com.quarano.vega.roster.contacts.ForwardMessageMemberSelectorActivity;
import com.quarano.vega.utils.logging.Log;
import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class ChatActivityUtils {

    /**
     * These extra keys are shared between the builders here and the activities that read them, so
     * a receiver must read with the same constant to get the value back.
     */
    public static final String MESSAGE_TEXT = "messageText";
    /**
     * CHAT_ENTRY is still written by createImagePreviewIntent, createImageSendIntent and
     * createAddMembersIntent, which pass a whole ChatEntry instead of a JID.
     */
    @Deprecated
    public static final String CHAT_ENTRY = "chatEntry";
    public static final String CHAT_JID = "chatJid";
    public static final String IMAGE_PATH = "imagePath";
    public static final String IMAGE_URI = "imageUri";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_CAMERA_POSITION = "camera_position";
    /**
     * KEY_MESSAGE_ENTRY ("message_entry") and MESSAGE_ENTRY ("MessageEntry") are different keys.
     * The GPS intent uses the first and the forward selector uses the second, so a reader must
     * match the builder it came from.
     */
    public static final String KEY_MESSAGE_ENTRY = "message_entry";
    public static final String MESSAGE_ENTRY = "MessageEntry";
    public static final String POSITION = "position";
    public static final String SHARED_TEXT = "sharedText";
    public static final String SHARED_CONTACT = "sharedContact";
    public static final String SHARED_IMAGE_URI = "sharedImageUri";
    public static final String SHARED_VIDEO_URI = "sharedVideoUri";
    public static final String SHARED_CONTENT = "sharedContent";
    public static final String SHARED_FILE = "sharedFile";
    public static final String KEY_MESSAGE_ENTRY_LOCK = "messageEntryLock";
    public static final String FORWARDED_MESSAGE = "forwardedMessage";



    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-Activity Context. setFlags
     * replaces any flags already on the intent.
     */
    public static Intent createChatIntent(@NonNull final Context context, @NonNull final String roomJid) {
        return new Intent(context, ChatActivity.class)
                .putExtra(CHAT_JID, roomJid)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A null messageText is still stored, so the receiver gets null from the MESSAGE_TEXT extra.
     */
    public static Intent createChatIntent(@NonNull final Context context, @NonNull final String roomJid, final String messageText) {
        return new Intent(context, ChatActivity.class)
                .putExtra(CHAT_JID, roomJid)
                .putExtra(MESSAGE_TEXT, messageText)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The history file id travels under the POSITION key, not under a key of its own.
     */
    public static Intent createMediaPreviewIntent(@NonNull final Context context, @NonNull final String chatJid, final int historyFileId) {
        return new Intent(context, MediaPreviewActivity.class)
                .putExtra(CHAT_JID, chatJid)
                .putExtra(POSITION, historyFileId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createChatKeyInfoIntent(@NonNull final Context context, @NonNull final String chatJid) {
        return new Intent(context, ChatKeyDetailsActivity.class)
                .putExtra(CHAT_JID, chatJid)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createChatMediaIntent(@NonNull final Context context, @NonNull final String chatJid) {
        return new Intent(context, ChatMediaActivity.class)
                .putExtra(CHAT_JID, chatJid)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createForwardIntent(@NonNull final Context context, @NonNull final String chatJid, @NonNull final MessageEntry forwardedMessage) {
        return new Intent(context, ChatActivity.class)
                .putExtra(CHAT_JID, chatJid)
                .putExtra(FORWARDED_MESSAGE, forwardedMessage)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    /**
     * Every nullable payload is put even when null, so the receiver should pick the payload by
     * sharedContent, not by which extras exist. The casts select the Parcelable overload of
     * putExtra. A non-null payload whose class is not Parcelable would throw ClassCastException
     * here.
     */
    public static Intent createShareIntent(@NonNull final Context context,
                                           @NonNull final String chatJid,
                                           @Nullable final String sharedText,
                                           @Nullable final Uri sharedPhotoUri,
                                           @Nullable final Uri sharedVideoUri,
                                           @Nullable final ContactPayload sharedContact,
                                           @Nullable final FilePayload sharedFile,
                                           @NonNull final MessagePayloadTypeEnum sharedContent) {
        return new Intent(context, ChatActivity.class)
                .putExtra(CHAT_JID, chatJid)
                .putExtra(SHARED_CONTENT, sharedContent)
                .putExtra(SHARED_TEXT, sharedText)
                .putExtra(SHARED_CONTACT, (Parcelable) sharedContact)
                .putExtra(SHARED_IMAGE_URI, sharedPhotoUri)
                .putExtra(SHARED_FILE, (Parcelable) sharedFile)
                .putExtra(SHARED_VIDEO_URI, sharedVideoUri)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * No NEW_TASK flag is set here, unlike the chat intents, so the caller should start this from
     * an Activity context.
     */
    public static Intent createDirectChatInfoIntent(@NonNull final Context context, @NonNull final String chatJid) {
        return new Intent(context, DirectChatInfoActivity.class)
                .putExtra(CHAT_JID, chatJid);
    }

    /**
     * Takes a ChatEntry but sends only its JID, and opens the same direct-chat info screen as
     * createDirectChatInfoIntent.
     */
    public static Intent createChatInfoIntent(@NonNull final Context context, @NonNull final ChatEntry chat) {
        return new Intent(context, DirectChatInfoActivity.class)
                .putExtra(CHAT_JID, chat.getJid());
    }

    public static Intent createGPSLocationActivityIntent(@NonNull final Context context, @NonNull final MessageEntry messageEntry) {
        return new Intent(context, GPSLocationActivity.class)
                .putExtra(KEY_MESSAGE_ENTRY, messageEntry);
    }

    /**
     * The URI is sent as a String, so the receiver has to parse it back with Uri.parse.
     */
    public static Intent createImagePreviewIntent(@NonNull final Context context, @NonNull final Uri imageUri,@NonNull final ChatEntry isvChat) {
        return new Intent(context,ImagePreviewActivity.class)
                .putExtra(IMAGE_URI,imageUri.toString())
                .putExtra(CHAT_ENTRY, isvChat);
    }

    /**
     * Uses the literal keys "MESSAGE" and "ChatId" instead of the constants above, so
     * VideoPlayerActivity must read exactly these strings.
     */
    public static Intent createVideoPreviewIntent(@NonNull final Context context, @NonNull final MessageEntry messageEntry, @NonNull final ChatEntry chatEntry) {
        return new Intent(context,VideoPlayerActivity.class)
                .putExtra("MESSAGE",messageEntry)
                .putExtra("ChatId", chatEntry);
    }

    public static Intent createImageSendIntent(@NonNull final Activity activity, @Nullable final Uri imageUri, @NonNull final String imagePath,@NonNull final ChatEntry isvChat) {
        Intent intent = new Intent(activity,ImageSendActivity.class);

        // With a null imageUri the IMAGE_URI extra is left out entirely, and the receiver's
        // getStringExtra returns null. IMAGE_PATH is always set.
        if (imageUri!=null) {
            intent.putExtra(IMAGE_URI,imageUri.toString());
        }
        intent.putExtra(IMAGE_PATH,imagePath);
        intent.putExtra(CHAT_ENTRY,isvChat);

        return intent;
    }

    public static Intent createMUCInfoIntent(@NonNull final Context context, @NonNull final ChatEntry isvChat) {
        return new Intent(context, MucChatInfoActivity.class)
                .putExtra(CHAT_JID,isvChat.getJid());
    }

    /**
     * Returns without doing anything when the chat has no avatar or the avatar has no URL.
     */
    public static void showAvatar(@NonNull final ChatEntry chatData, @NonNull final Context context) {

        if (chatData.getAvatar() == null) return;

        if (chatData.getAvatar().getUrl() == null) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(chatData.getAvatar().getUrl()), "image/*");
        context.startActivity(intent);
    }

    public static Intent createChatColorsSettingsIntent(@NonNull final Context context, @NonNull final ChatEntry chat) {
        return new Intent(context, ChatColorsActivity.class)
            .putExtra(CHAT_JID, chat.getJid());
    }

    public static Intent createForwardMessageMemberSelectorIntent(
        @NonNull final Context context, @NonNull final MessageEntry message) {
        return new Intent(context, ForwardMessageMemberSelectorActivity.class)
                .putExtra(MESSAGE_ENTRY, message);
    }

    public static Intent createAddMembersIntent(
        @NonNull final Context context, @NonNull final ChatEntry chat
    ) {
        return new Intent(context, AddMembersActivity.class)
                .putExtra(CHAT_ENTRY, chat);
    }

    /**
     * ACTION_SEND carries the URI in EXTRA_STREAM. The read-grant flag lets the chosen app open a
     * content URI, and the chooser shows the share_image_to title. The MIME type is always
     * image/jpeg.
     */
    public static void sharePhoto(@NonNull final Context context, @NonNull final Uri imagePathUri){

        final String extrastream = android.content.Intent.EXTRA_STREAM;
        Intent shareIntent = new Intent();
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(extrastream, imagePathUri);
        shareIntent.setType("image/jpeg");
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share_image_to)));
    }

    /**
     * The path is parsed as a URI as is. A bare file path gives a URI with no scheme.
     */
    public static void sharePhoto(@NonNull final Context context, @NonNull final String imagePath){
        sharePhoto(context, Uri.parse(imagePath));
    }

    /**
     * Same flow as sharePhoto, with a fixed video/mp4 type and the share_video_to chooser title.
     */
    public static void shareVideo(@NonNull final Context context, @NonNull final Uri videoPathUri){

        final String extrastream = android.content.Intent.EXTRA_STREAM;
        Intent shareIntent = new Intent();
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(extrastream, videoPathUri);
        shareIntent.setType("video/mp4");
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share_video_to)));
    }

    public static void shareVideo(@NonNull final Context context, @NonNull final String videoPath){
        shareVideo(context, Uri.parse(videoPath));
    }

    /**
     * The local file path comes from the message meta info under "mediaFilePath". Any exception is
     * caught below and logged, including a ClassCastException when the payload is not a
     * FilePayload.
     */
    public static void shareDocument(@NonNull final Context context, @NonNull final MessageEntry message, @NonNull final String myJID) {
        try {
            final FilePayload filePayload = (FilePayload) message.getOrParseMessagePayload();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final String metaFileName =
                    (String) message.getMetaInfo().get("mediaFilePath");

            // A message with no stored file path is ignored silently, and no viewer is opened.
            if (metaFileName == null) return;

            // A file sent by the user is opened by parsing its stored path directly. A received
            // file is wrapped as a content URI through the FileProvider authority, which must
            // match the provider the app declares. getUriForFile throws IllegalArgumentException
            // for a file outside the provider's configured paths, and that exception is caught
            // below.
            final Uri uri = (message.isSentByUser(myJID)) ? Uri.parse(metaFileName) :
                    FileProvider.getUriForFile(context, "com.quarano.vega.media.fileprovider", new File(metaFileName));
            shareIntent.setDataAndType(uri, filePayload.getMimeType());
            context.startActivity(shareIntent);
        } catch (Exception e) {
            // Only a missing handler for the MIME type gives the user a toast. Every other failure
            // is only logged.
            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(context, R.string.cannotOpenSelectedFileType_NoSofttware, Toast.LENGTH_LONG).show();
            }
            Log.w("ChatActivityUtils", e.getMessage(), e);
        }
    }

    /**
     * Does nothing when the launcher cannot pin shortcuts. The avatar is fetched on an io thread
     * and the result is handled on a computation thread, so createShortcut then runs off the main
     * thread.
     */
    public static void createChatShortcut(@NonNull final Activity activity, @NonNull final ChatEntry chatEntry) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            if (chatEntry.getAvatar() != null && chatEntry.getAvatar().getUrl() != null) {
                loadIcon(activity, chatEntry)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(final Disposable d) {
                        }

                        @Override
                        public void onSuccess(final Bitmap bitmap) {
                            final IconCompat icon;
                            if (bitmap == null) {
                                icon = IconCompat
                                        .createWithResource(activity, R.mipmap.icon_round);
                            } else {
                                // An adaptive bitmap is masked by the launcher, so the outer edge
                                // of the avatar can be cropped.
                                icon = IconCompat.createWithAdaptiveBitmap(bitmap);
                            }

                            createShortcut(icon, activity, chatEntry);
                        }

                        @Override
                        public void onError(final Throwable e) {
                            // Any load failure falls back to the app's round icon, so a shortcut
                            // is still requested.
                            e.printStackTrace();
                            createShortcut(IconCompat.createWithResource(activity, R.mipmap.icon_round), activity, chatEntry);
                        }
                    });

            } else {
                createShortcut(IconCompat.createWithResource(activity, R.mipmap.icon_round), activity, chatEntry);
            }
        }
    }

    /**
     * Glide's submit().get() blocks until the bitmap is ready, so the Single must be subscribed on
     * a background thread, as createChatShortcut does with Schedulers.io(). A failed load returns
     * null, and RxJava 2 turns a null result from fromCallable into a NullPointerException error,
     * which reaches onError.
     */
    private static Single<Bitmap> loadIcon(@NonNull final Activity activity, @NonNull final ChatEntry chatEntry) {
        return Single.fromCallable(() -> {
            try {
                return Glide.with(activity).asBitmap().load(chatEntry.getAvatar().getUrl()).submit().get();
            } catch (final Exception e) {
                Log.d("ChatActivityUtils", e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * SDK_INT is checked at runtime before ShortcutInfo and ShortcutManager are used, which is why
     * the NewApi lint check is suppressed. The id is "CHAT" plus the JID, so repeated requests for
     * one chat use the same shortcut id.
     */
    @SuppressLint("NewApi")
    private static void createShortcut(@NonNull final IconCompat icon, @NonNull final Activity activity, @NonNull final ChatEntry chatEntry) {
        // Logs a "CreateShortcut" analytics event every time, before the pin request is made.
        Answers.getInstance().logCustom(new CustomEvent("CreateShortcut"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, "CHAT" + chatEntry.getJid());
            builder.setShortLabel(chatEntry.getName());
            builder.setLongLabel(chatEntry.getName());
            builder.setIcon(icon.toIcon());
            final Intent arrowIntent =
                    ChatActivityUtils.createChatIntent(activity, chatEntry.getJid());
            // A shortcut intent must carry an action, so the chat intent gets one before it is
            // attached to the builder.
            arrowIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            builder.setIntent(arrowIntent);
            ShortcutInfo shortcutInfo = builder.build();
            ShortcutManager shortcutManager =
                    activity.getSystemService(ShortcutManager.class);
            // The null callback means the app gets no notification when the user accepts the pin.
            shortcutManager.requestPinShortcut(shortcutInfo, null);
        } else {
            final ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat
                    .Builder(activity, "CHAT" + chatEntry.getJid())
                    .setShortLabel(chatEntry.getName())
                    .setLongLabel(chatEntry.getName())
                    .setIcon(icon)
                    .setIntent(ChatActivityUtils.createChatIntent(activity, chatEntry.getJid())
                        .setAction(Intent.ACTION_MAIN)
                    )
                    .build();

            ShortcutManagerCompat.requestPinShortcut(activity, pinShortcutInfo, null);
            // On pre-O devices the calling activity and the activities below it with the same
            // affinity are finished after the request.
            activity.finishAffinity();
        }
    }
}
