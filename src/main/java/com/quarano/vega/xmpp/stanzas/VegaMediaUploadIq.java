/*
 * Builds and parses the upload query used to request an upload of avatar, cover or media content,
 * to report an uploaded item back, and to ask for deletion by URL. Factories set the IQ type and
 * fill only the fields their case needs, the builder writes each non-null field, and the nested
 * provider maps the same tags back onto the object it is given, so writer and reader must change
 * together. The media type travels either as its own type element or, when an upload identifier is
 * present, as an attribute of the apply element.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import com.quarano.vega.xmpp.providers.VegaStanzasProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Keep
public class VegaMediaUploadIq extends IQ {
    public static String ELEMENT_NAMESPACE = "vega:iq:upload";
    public static String ELEMENT_NAME = "query";

    private MediaUploadQueryType mediaType;
    private String uploadIdentifierApplication;
    private String content;
    private String accessUrlDeletion;
    private String contentType;

    /**
     * Get request: validForDays is stored in content and ends up as the content attribute of an
     * empty upload element, e.g. AVATAR, image/png and 7 give type avatar, content-type image/png
     * and an upload element with content 7.
     */
    public static VegaMediaUploadIq createQueryRequest(MediaUploadQueryType mediaType, String contentType, String validForDays) {
        VegaMediaUploadIq mediaUploadIq = new VegaMediaUploadIq();
        mediaUploadIq.setType(Type.get);
        mediaUploadIq.setMediaType(mediaType);
        mediaUploadIq.setContent(validForDays);
        mediaUploadIq.setContentType(contentType);
        return mediaUploadIq;
    }

    /**
     * Set request whose link goes into the apply element as text, with the media type as its type
     * attribute.
     */
    public static VegaMediaUploadIq createQueryUploadedApplication(String link, MediaUploadQueryType type) {
        VegaMediaUploadIq mediaUploadIq = new VegaMediaUploadIq();
        mediaUploadIq.setType(Type.set);
        mediaUploadIq.setMediaType(type);
        mediaUploadIq.setUploadIdentifierApplication(link);
        return mediaUploadIq;
    }

    /**
     * Set request carrying only a delete element; with no media type set, no type element is
     * written.
     */
    public static VegaMediaUploadIq createQueryForMediaDeletion(String accessUrlDeletion) {
        VegaMediaUploadIq mediaUploadIq = new VegaMediaUploadIq();
        mediaUploadIq.setType(Type.set);
        mediaUploadIq.setAccessUrlDeletion(accessUrlDeletion);
        return mediaUploadIq;
    }

    public VegaMediaUploadIq(IQ iq) {
        super(iq);
    }

    public VegaMediaUploadIq() {
        super(ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    /**
     * Output order is apply or type, then delete, content-type and upload; a stanza with every
     * field null yields an empty query.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (uploadIdentifierApplication != null) {
            xml.halfOpenElement("apply");
            if (mediaType != null) {
                xml.attribute("type", mediaType.getName());
            }
            xml.rightAngleBracket();
            xml.escape(uploadIdentifierApplication);
            xml.closeElement("apply");
        } else {
            if (mediaType != null) {
                xml.element("type", mediaType.getName());
            }
        }

        if (accessUrlDeletion != null) {
            xml.element("delete", accessUrlDeletion);
        }

        if (contentType != null) {
            xml.element("content-type", contentType);
        }

        if (content != null) {
            xml.halfOpenElement("upload");
            xml.attribute("content", content);
            xml.closeEmptyElement();
        }
        return xml;
    }

    public MediaUploadQueryType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaUploadQueryType mediaType) {
        this.mediaType = mediaType;
    }

    public String getUploadIdentifierApplication() {
        return uploadIdentifierApplication;
    }

    public void setUploadIdentifierApplication(String uploadIdentifierApplication) {
        this.uploadIdentifierApplication = uploadIdentifierApplication;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAccessUrlDeletion() {
        return accessUrlDeletion;
    }

    public void setAccessUrlDeletion(String accessUrlDeletion) {
        this.accessUrlDeletion = accessUrlDeletion;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public enum MediaUploadQueryType {
        AVATAR("avatar"),
        COVER("cover"),
        MEDIA("media");

        private String name;

        MediaUploadQueryType(String type) {
            this.name = type;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the constant whose wire name equals type, or null for an unknown or null input,
         * which the builder then omits.
         */
        public static MediaUploadQueryType parse(String type) {
            for (MediaUploadQueryType mediaUploadQueryType : MediaUploadQueryType.values()) {
                if (mediaUploadQueryType.getName().equals(type)) {
                    return mediaUploadQueryType;
                }
            }
            return null;
        }
    }

    public static class VegaMediaUploadIqProvider extends VegaStanzasProvider<VegaMediaUploadIq> {

        public VegaMediaUploadIqProvider() {
            super(VegaMediaUploadIq.class);
        }


        /**
         * Maps each recognised tag onto the given object, which must be a VegaMediaUploadIq or the
         * cast fails; tags not listed here are ignored.
         */
        @Override
        protected void parseTag(String tag, XmlPullParser parser, Object object) throws NoSuchMethodException, IOException, XmlPullParserException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
            if (tag.equals("type")) {
                String type = parser.nextText();
                ((VegaMediaUploadIq) object).setMediaType(MediaUploadQueryType.parse(type));
            } else if (tag.equals("delete")) {
                String url = parser.nextText();
                ((VegaMediaUploadIq) object).setAccessUrlDeletion(url);
            } else if (tag.equals("apply")) {
                // The type attribute is read before nextText, because nextText leaves the parser
                // on the end tag, where the start tag's attributes can no longer be read.
                String type = parser.getAttributeValue("", "type");
                ((VegaMediaUploadIq) object).setMediaType(MediaUploadQueryType.parse(type));
                ((VegaMediaUploadIq) object).setUploadIdentifierApplication(parser.nextText());
            } else if (tag.equals("upload")) {
                // Scans all attributes and keeps only the value of content; other attributes are
                // ignored.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("content"))
                        ((VegaMediaUploadIq) object).setContent(parser.getAttributeValue(i));
                }
            }
        }
    }
}
