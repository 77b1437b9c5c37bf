/*
 * Builds a copy of a stored message's payload for forwarding and returns it with a metadata map.
 * The source payload is read from the entry, and a fresh instance of the same payload kind gets
 * that kind's own fields. Settings that sit on the payload base (timed appearance, self-destruct,
 * protection, GPS lock, question, link preview) are then copied across. The metadata map carries
 * only the entry's local media file path and its pin code.
 */
package com.quarano.vega.utils;

import android.util.Pair;

import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.AudioPayload;
import com.quarano.vega.messenger.payloads.ContactPayload;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.LocationPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.messenger.payloads.VideoPayload;

import java.util.HashMap;
import java.util.Map;

public class MessagingUtils {
// -------------------------- PUBLIC STATIC METHODS --------------------------

    public static Pair<MessagePayload, Map<String, String>> forwardMessage(MessageEntry messageEntry) {
        // The entry's payload is used only as a source: every field goes into a new instance, so
        // the forward gets its own payload object.
        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
        MessagePayload newPayload;
        // Stays empty for location, text and contact messages unless the entry has a pin code; a
        // missing mediaFilePath key is stored as a null value, not left out.
        Map<String, String> meta = new HashMap<>();

        if(messagePayload instanceof ImagePayload) {
            // Image forwards reuse the preview data and the pixellation flag; the full image is
            // passed as the local file path in meta, not inside the payload.
            newPayload = new ImagePayload();
            ImagePayload payload = (ImagePayload) newPayload;
            payload.setPreviewData(((ImagePayload) messagePayload).getPreviewData());
            payload.setPixellateImage(((ImagePayload) messagePayload).isPixellateImage());
            meta.put("mediaFilePath", messageEntry.getMetaInfo().get("mediaFilePath"));
        } else if(messagePayload instanceof VideoPayload) {
            // Video forwards copy the preview, height, width and duration, plus the local file
            // path.
            newPayload = new VideoPayload();
            VideoPayload payload = (VideoPayload) newPayload;
            payload.setPreviewData(((VideoPayload) messagePayload).getPreviewData());
            meta.put("mediaFilePath", messageEntry.getMetaInfo().get("mediaFilePath"));
            payload.setHeight(((VideoPayload) messagePayload).getHeight());
            payload.setWidth(((VideoPayload) messagePayload).getWidth());
            payload.setDuration(((VideoPayload)messagePayload).getDuration());
        } else if(messagePayload instanceof AudioPayload) {
            newPayload = new AudioPayload();
            meta.put("mediaFilePath", messageEntry.getMetaInfo().get("mediaFilePath"));
            ((AudioPayload) newPayload).setDuration(((AudioPayload) messagePayload).getDuration());
        } else if(messagePayload instanceof LocationPayload) {
            newPayload = new LocationPayload();
            ((LocationPayload) newPayload).setLatitude(((LocationPayload) messagePayload).getLatitude());
            ((LocationPayload) newPayload).setLongitude(((LocationPayload) messagePayload).getLongitude());
        } else if(messagePayload instanceof TextPayload){
            // Only text payloads get the text copied; for the other kinds, any text on the source
            // is not carried over.
            newPayload = new TextPayload();
            newPayload.setText(messagePayload.getText());
        } else if(messagePayload instanceof FilePayload){
            // File forwards copy the url, MIME type, name and size, and also pass the local file
            // path.
            newPayload = new FilePayload();
            ((FilePayload) newPayload).setUrl(((FilePayload) messagePayload).getUrl());
            ((FilePayload) newPayload).setMimeType(((FilePayload) messagePayload).getMimeType());
            ((FilePayload) newPayload).setName(((FilePayload) messagePayload).getName());
            ((FilePayload) newPayload).setSize(((FilePayload) messagePayload).getSize());
            meta.put("mediaFilePath", messageEntry.getMetaInfo().get("mediaFilePath"));
        } else if(messagePayload instanceof ContactPayload){
            newPayload = new ContactPayload();
            ((ContactPayload) newPayload).setJid(((ContactPayload) messagePayload).getJid());
            ((ContactPayload) newPayload).setMimeType(((ContactPayload) messagePayload).getMimeType());
            ((ContactPayload) newPayload).setName(((ContactPayload) messagePayload).getName());
            ((ContactPayload) newPayload).setVcard(((ContactPayload) messagePayload).getVcard());
        } else {
            // Any payload kind not matched above aborts the forward with an unchecked exception.
            throw new RuntimeException("Unknown type of message");
        }

        // These base settings are copied for every kind, so the forward keeps its appear date,
        // hidden-until-appeared flag, destroy-after value, protected data and pin salt.
        newPayload.setAppearDate(messagePayload.getAppearDate());
        newPayload.setHiddenUntilAppeared(messagePayload.getHiddenUntilAppeared());
        newPayload.setDestroyAfter(messagePayload.getDestroyAfter());
        newPayload.setProtectedData(messagePayload.getProtectedData());
        newPayload.setPincodeSalt(messagePayload.getPincodeSalt());

        // The pin code lives in the entry's metadata, not the payload, so it goes into meta only
        // when present; getMetaInfo must not return null here for any kind.
        if(messageEntry.getMetaInfo().containsKey("pinCode")) {
            meta.put("pinCode", messageEntry.getMetaInfo().get("pinCode"));
        }

        // Lock latitude, longitude and radius are copied only when the source reports a GPS
        // location; otherwise the new payload keeps its default lock fields.
        if(messagePayload.getGpsLocation() != null ) {
            newPayload.setGpsLockLatitude(messagePayload.getGpsLockLatitude());
            newPayload.setGpsLockLongitude(messagePayload.getGpsLockLongitude());
            newPayload.setGpsLockRadius(messagePayload.getGpsLockRadius());
        }

        newPayload.setAskQuestion(messagePayload.getAskQuestion());

        // The link-preview fields are copied only when the new payload's tags are non-null.
        if(newPayload.getTags() != null) {
            newPayload.setOgOriginalURL(messagePayload.getOgOriginalURL());
            newPayload.setOgSiteName(messagePayload.getOgSiteName());
            newPayload.setOgImageURL(messagePayload.getOgImageURL());
            newPayload.setOgContentDescription(messagePayload.getOgContentDescription());
            newPayload.setOgTitle(messagePayload.getOgTitle());
        }

        // The new payload is in first and the meta map in second.
        return new Pair<>(newPayload, meta);
    }
}
