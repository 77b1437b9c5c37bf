/*
 * Robolectric tests, with native graphics so bitmaps are real, that send and receive media between
 * a registered device and a Bob object wrapping a second registered peer. Outgoing items are
 * driven through the chat UI with act commands. Bob then takes the next stanza, decrypts its
 * payload and decrypts the uploaded file fetched from its URL, which must equal the bytes the app
 * stored under mediaFilePath. Incoming items are encrypted and uploaded by upload and sent by Bob,
 * and received polls the app's message store until the decrypted file exists. Main.refuseNext
 * makes one upload or download fail so the tests can check the retry icon in the newest row.
 */
package com.quarano.vega.messenger;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ImagePreviewActivity;
import com.quarano.vega.chat.ImageSendActivity;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.messenger.payloads.AudioPayload;
import com.quarano.vega.messenger.payloads.ContactPayload;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.LocationPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.utils.NetworkUtils;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadIq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.server.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void imagePickedFromTheGalleryReachesTheOtherUserEncryptedAndEqual() throws Exception {
        Device alice = Device.registered("5551000001", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000002"));
        chatByPhone(alice, "+1 555 100 0002");
        // The attach chooser's entries are found by their localized labels, so the tap text must
        // match the string resource.
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.from_gallery))
                .act("tap gallery").act("pick " + image("photo.png").getPath());
        assertTrue(alice.within(5000, () -> alice.top() instanceof ImageSendActivity));
        alice.act("tap fab");

        // bob.next takes the next stanza from Alice, and the payload's id is the stanza id the app
        // stored the outgoing message under.
        MessagePayload payload = bob.decrypt(bob.next(alice));
        assertTrue(payload instanceof ImagePayload);
        MessageEntry sent = service(alice).getMessengerService().getMessageByStanzaId(payload.getId());
        // The comparison uses the file the app recorded for the sent message, not photo.png
        // itself.
        byte[] original = Files.readAllBytes(new File((String) sent.getMetaInfo().get("mediaFilePath")).toPath());
        // fetch returns the uploaded bytes as base64, which is the form decryptData takes along
        // with the sender's JID.
        assertArrayEquals(original, bob.decryptData(bob.aliceJid, fetch(((HasMediaFile) payload).getMediaUrl())));

        // and Bob's picture is fetched, decrypted, shown and opens full size
        byte[] picture = Files.readAllBytes(image("bob.png").toPath());
        ImagePayload image = new ImagePayload();
        image.setImageUrl(upload(bob, picture));
        // The preview data is borrowed from Alice's image, so Bob's payload carries a preview
        // without building one.
        image.setPreviewData(((ImagePayload) payload).getPreviewData());
        String id = bob.send(alice, image.toJson()).getStanzaId();
        // received stays null until the message exists, needs no action and has a local path, so
        // this 20-second wait covers both download and decryption.
        assertTrue(alice.within(20000, () -> received(alice, id) != null && received(alice, id).exists()));
        assertArrayEquals(picture, Files.readAllBytes(received(alice, id).toPath()));
        // tapped until its row is bound to the downloaded picture
        assertTrue(alice.within(10000, () -> alice.top() instanceof ImagePreviewActivity
                || newestRow(alice, com.quarano.vega.R.id.imageView).performClick() && false));
    }

    @Test
    public void audioMessageRecordedInChatReachesTheOtherUserAndPlaysAndPauses() throws Exception {
        Device alice = Device.registered("5551000011", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000012"));
        chatByPhone(alice, "+1 555 100 0012");
        // The permission is granted before the press, which holds record_audio for 1500 ms.
        Device.grant(android.Manifest.permission.RECORD_AUDIO);
        alice.act("press record_audio 1500");

        MessagePayload payload = bob.decrypt(bob.next(alice));
        assertTrue(payload instanceof AudioPayload);
        MessageEntry sent = service(alice).getMessengerService().getMessageByStanzaId(payload.getId());
        byte[] recorded = Files.readAllBytes(new File((String) sent.getMetaInfo().get("mediaFilePath")).toPath());
        // A floor of 1000 bytes shows that the recording is not empty.
        assertTrue(recorded.length > 1000);
        assertArrayEquals(recorded, bob.decryptData(bob.aliceJid, fetch(((HasMediaFile) payload).getMediaUrl())));

        // the play button in its row plays it through the playback service; the notification's pause pauses it
        newestRow(alice, com.quarano.vega.R.id.btnPlayPause).performClick();
        // Reaches through private fields of the top activity, first mPlaybackService and then its
        // mMediaPlayerAdapter, to ask the player directly whether it is playing.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(alice.top(), "mPlaybackService"), "mMediaPlayerAdapter");
        assertTrue(alice.within(3000, () -> ReflectionHelpers.<Boolean>callInstanceMethod(player, "isPlaying")));
        // The pause arrives as a broadcast with action INTENT_PAUSE, and the player must stop
        // within 3 seconds.
        context.sendBroadcast(new android.content.Intent("INTENT_PAUSE"));
        assertTrue(alice.within(3000, () -> !ReflectionHelpers.<Boolean>callInstanceMethod(player, "isPlaying")));
    }

    @Test
    public void uploadTheStoreRefusesMarksTheImageFailedAndItsRetrySendsIt() throws Exception {
        Device alice = Device.registered("5551000021", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000022"));
        chatByPhone(alice, "+1 555 100 0022");
        // Set before the image is sent, so the first PUT, the upload, is the request that is
        // refused.
        Main.refuseNext("PUT");
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.from_gallery))
                .act("tap gallery").act("pick " + image("photo.png").getPath());
        assertTrue(alice.within(5000, () -> alice.top() instanceof ImageSendActivity));
        alice.act("tap fab");
        // The failed upload must show the retry icon in the newest row; until then newestRow
        // returns a detached view, so isShown stays false while the test waits.
        assertTrue(alice.within(20000, () -> newestRow(alice, com.quarano.vega.R.id.retryDownloadIcon).isShown()));
        // Nothing may have reached Bob before the retry.
        assertNull(bob.inbox.poll());

        // The retry tap must upload the image again and send it.
        newestRow(alice, com.quarano.vega.R.id.retryDownloadIcon).performClick();
        assertTrue(bob.decrypt(bob.next(alice)) instanceof ImagePayload);
    }

    @Test
    public void downloadTheStoreRefusesShowsRetryAndTheRetryFetchesIt() throws Exception {
        Device alice = Device.registered("5551000031", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000032"));
        chatByPhone(alice, "+1 555 100 0032");
        alice.act("type message_input Hi").act("tap send_message");
        // Waits until Alice's text has reached Bob before he sends anything back.
        bob.next(alice);

        byte[] picture = Files.readAllBytes(image("bob.png").toPath());
        ImagePayload image = new ImagePayload();
        image.setImageUrl(upload(bob, picture));
        // Set after Bob's own upload, so the refused GET is the app's download.
        Main.refuseNext("GET");
        String id = bob.send(alice, image.toJson()).getStanzaId();
        assertTrue(alice.within(20000, () -> newestRow(alice, com.quarano.vega.R.id.retryDownloadIcon).isShown()));
        newestRow(alice, com.quarano.vega.R.id.retryDownloadIcon).performClick();
        assertTrue(alice.within(20000, () -> received(alice, id) != null && received(alice, id).exists()));
        assertArrayEquals(picture, Files.readAllBytes(received(alice, id).toPath()));
    }

    @Test
    public void videoPickedFromTheGalleryGoesThroughTheChainToTheOtherUser() throws Exception {
        Device alice = Device.registered("5551000041", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000042"));
        chatByPhone(alice, "+1 555 100 0042");
        // Each Files.createTempDirectory call makes a fresh directory, so file names never collide
        // between calls or tests.
        File clip = new File(Files.createTempDirectory("h10").toFile(), "clip.mp4");
        byte[] bytes = new byte[20000];
        // Seed 1 gives the same 20000 pseudorandom bytes on every run, and the check is a
        // byte-for-byte match after decryption.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(clip.toPath(), bytes);
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.from_gallery))
                .act("tap gallery").act("pick " + clip.getPath());
        MessagePayload payload = bob.decrypt(bob.next(alice));
        assertTrue(payload instanceof VideoPayload);
        assertArrayEquals(bytes, bob.decryptData(bob.aliceJid, fetch(((HasMediaFile) payload).getMediaUrl())));
    }

    @Test
    public void fileContactCardAndLocationFromTheAttachChooserReachTheOtherUser() throws Exception {
        Device alice = Device.registered("5551000051", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000052"));
        chatByPhone(alice, "+1 555 100 0052");
        File doc = new File(Files.createTempDirectory("h10").toFile(), "notes.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 notes".getBytes());
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.file)).act("pick " + doc.getPath());
        MessagePayload file = bob.decrypt(bob.next(alice));
        assertEquals("notes.pdf", ((FilePayload) file).getName());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), bob.decryptData(bob.aliceJid, fetch(((HasMediaFile) file).getMediaUrl())));

        Device.addContact("Carol", "+15551000059");
        String carol;
        // Looks up the new contact's id by display name and builds the contact URI that pick hands
        // back to the app.
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"}, "display_name = 'Carol'", null, null)) {
            c.moveToFirst();
            carol = ContactsContract.Contacts.CONTENT_URI + "/" + c.getLong(0);
        }
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.contact)).act("pick " + carol);
        ContactPayload card = (ContactPayload) bob.decrypt(bob.next(alice));
        assertEquals("Carol", card.getName());
        assertTrue(card.getVcard().contains("+15551000059"));

        // The device location is set before the location entry is tapped, and allow answers the
        // permission prompt.
        Device.locate(52.52, 13.405);
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.location)).act("allow");
        // Latitude travels as a string, so 52.52 is compared as text.
        assertEquals("52.52", ((LocationPayload) bob.decrypt(bob.next(alice))).getLatitude());
    }

    @Test
    public void linkTypedIsPreviewedFromItsPageAndSentWithItsTagsButNotFetchedWhenForbidden() throws Exception {
        Device alice = Device.registered("5551000061", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551000062"));
        chatByPhone(alice, "+1 555 100 0062");
        // A page whose Open Graph title and site name the app should read for its link preview.
        byte[] html = "<html><head><meta property='og:title' content='Vega news'><meta property='og:site_name' content='Stand-in'></head></html>".getBytes();
        // Bob's upload path serves the page from a URL the device can fetch.
        String page = NetworkUtils.uploadS3File(context, bob.connection, VegaMediaUploadIq.MediaUploadQueryType.MEDIA,
                "page.html", "text/html", () -> new java.io.ByteArrayInputStream(html)).getUrl();
        alice.act("type message_input Read " + page);
        // The preview must appear while the text is typed, before it is sent.
        assertTrue(alice.within(10000, () -> alice.shows("Vega news")));
        alice.act("tap send_message");
        assertEquals("Vega news", bob.decrypt(bob.next(alice)).getOgTitle());

        // commit writes the preference synchronously, so it is in effect before the next text is
        // typed.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_forbid_links_fetch", true).commit();
        alice.act("type message_input Again " + page).act("wait 2000");
        // With the preference set, the same link must leave the preview hidden after two seconds.
        assertTrue(!alice.top().findViewById(com.quarano.vega.R.id.og_tags_preview).isShown());
    }

    /** The view with this id in the chat's newest row (the list starts from the end). */
    private static View newestRow(Device device, int id) {
        // Position 0 is the newest row, and the holder is null if that row is not laid out.
        RecyclerView.ViewHolder row = ((RecyclerView) device.top().findViewById(com.quarano.vega.R.id.chat_history)).findViewHolderForAdapterPosition(0);
        View view = row == null ? null : row.itemView.findViewById(id);
        // A fresh detached view stands in for a missing row or view, so polling callers get false
        // from isShown and performClick rather than a null pointer.
        return view == null ? new View(device.top()) : view;
    }

    /** The media file the app holds for the message, once downloaded and decrypted. */
    private static File received(Device device, String stanzaId) {
        MessageEntry entry = service(device).getMessengerService().getMessageByStanzaId(stanzaId);
        // The result is null while there is no entry, the entry reports action required, or no
        // path is set, which keeps polling callers waiting.
        String path = entry == null || entry.isActionRequired() ? null : (String) entry.getMetaInfo().get("mediaFilePath");
        return path == null ? null : new File(path);
    }

    /** Bob encrypts the data to the app user and uploads it as his phone would: the download URL. */
    private static String upload(Bob bob, byte[] data) throws Exception {
        // encryptData returns base64, which is decoded here so the raw ciphertext is what gets
        // uploaded.
        byte[] encrypted = android.util.Base64.decode(bob.encryptData(data), android.util.Base64.NO_WRAP);
        // No content type is given, and the returned URL is what goes into the payload.
        return NetworkUtils.uploadS3File(RuntimeEnvironment.getApplication(), bob.connection, VegaMediaUploadIq.MediaUploadQueryType.MEDIA,
                "media", null, () -> new java.io.ByteArrayInputStream(encrypted)).getUrl();
    }

    private static VegaService service(Device device) {
        return ((VegaActivity) device.top()).getVegaService();
    }

    /** The file at url, base64, as the other user's phone downloads it. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The bytes are encoded without line breaks, the same NO_WRAP flag upload uses when
            // decoding.
            return android.util.Base64.encodeToString(in.readAllBytes(), android.util.Base64.NO_WRAP);
        }
    }

    /** A small picture on this machine. */
    private static File image(String name) throws Exception {
        // A 64 by 48 bitmap filled with one colour; PNG is lossless, so the quality value of 100
        // does not change the pixels.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        File file = new File(Files.createTempDirectory("h10").toFile(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void chatByPhone(Device device, String number) throws Exception {
        // The fixed three-second wait lets the chat open before the activity check.
        device.act("menu chat_by_phone").act("type phone_number " + number).act("tap Chat").act("wait 3000");
        assertTrue(device.top() instanceof ChatActivity);
    }
}
