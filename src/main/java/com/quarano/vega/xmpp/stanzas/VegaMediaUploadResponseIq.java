/*
 * Models an upload stanza as a Smack IQ whose fields hold an upload id, URL, HTTP method, content
 * type and the x-amz date, authorization and content hash values, and supplies a nested provider
 * that builds it from XML. When the stanza is sent, getIQChildElementBuilder writes each non-null
 * field as a child element. When one is received, the provider creates an instance with its own
 * element name and namespace, and parseTag fills one field for each child tag it recognizes. Both
 * directions use the same tag names, so a field that is written out is read back into the same
 * setter.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import com.quarano.vega.xmpp.providers.VegaStanzasProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for upload stanza responses
 */

@Keep
public class VegaMediaUploadResponseIq extends IQ {

    /**
     * The default constructor pairs this namespace with UPLOAD_ELEMENT_NAME, and
     * APPLY_ELEMENT_NAME names the other child element the class tests for.
     */
    public static String ELEMENT_NAMESPACE = "vega:iq:upload";
    public static String UPLOAD_ELEMENT_NAME = "upload";
    public static String APPLY_ELEMENT_NAME = "apply";

    private String uploadId;
    private String url;
    private String method;
    private String contentType;
    private String amzDate;
    private String amzAuthorization;
    private String amzContentHash;

    /**
     * Wraps an existing IQ through the superclass constructor; the upload fields start null, so no
     * nested elements are written until the setters are called.
     */
    public VegaMediaUploadResponseIq(final IQ packet) {
        super(packet);
    }

    public VegaMediaUploadResponseIq() {
        super(UPLOAD_ELEMENT_NAME, ELEMENT_NAMESPACE);
    }

    /**
     * Used by the provider, so a parsed stanza keeps the element name and namespace the provider
     * was built with instead of the default upload pair.
     */
    public VegaMediaUploadResponseIq(final String elementName, final String namespace) {
        super(elementName, namespace);
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQ.IQChildElementXmlStringBuilder xml) {
        // Closes the opening child tag before the nested elements are added; each element below is
        // written only when its field is non-null, so an instance with no fields set produces an
        // empty child element.
        xml.rightAngleBracket();
        if (uploadId != null) {
            xml.element("id", uploadId);
        }
        if (url != null) {
            xml.element("url", url);
        }
        if (method != null) {
            xml.element("method", method);
        }
        if (contentType != null) {
            xml.element("content-type", contentType);
        }
        if (amzDate != null) {
            xml.element("x-amz-date", amzDate);
        }
        // The field is called amzAuthorization, but it is written under the plain "authorization"
        // tag, which parseTag maps back to the same field.
        if (amzAuthorization != null) {
            xml.element("authorization", amzAuthorization);
        }
        if (amzContentHash != null) {
            xml.element("x-amz-content-sha256", amzContentHash);
        }
        return xml;
    }

    public boolean isUploadRequestResponse() {
        return getChildElementName() == UPLOAD_ELEMENT_NAME;
    }

    public boolean isUploadedResponse() {
        return getChildElementName() == APPLY_ELEMENT_NAME;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAmzDate() {
        return amzDate;
    }

    public void setAmzDate(String amzDate) {
        this.amzDate = amzDate;
    }

    public String getAmzAuthorization() {
        return amzAuthorization;
    }

    public void setAmzAuthorization(String amzAuthorization) {
        this.amzAuthorization = amzAuthorization;
    }

    public String getAmzContentHash() {
        return amzContentHash;
    }

    public void setAmzContentHash(String amzContentHash) {
        this.amzContentHash = amzContentHash;
    }

    /**
     * The element name and namespace passed to this constructor are stored and given to every
     * instance the provider creates.
     */
    public static class VegaMediaUploadIqProvider extends VegaStanzasProvider<VegaMediaUploadResponseIq> {

        private final String elementName;
        private final String namespace;

        public VegaMediaUploadIqProvider(String elementName, String namespace) {
            super(VegaMediaUploadResponseIq.class);
            this.elementName = elementName;
            this.namespace = namespace;
        }

        @Override
        protected Object createInstance() throws InstantiationException, IllegalAccessException {
            // Uses the two-argument constructor so the new stanza carries this provider's element
            // name and namespace.
            return new VegaMediaUploadResponseIq(elementName, namespace);
        }

        @Override
        protected void parseTag(String name, XmlPullParser parser, Object instance)
                throws NoSuchMethodException, IOException, XmlPullParserException, ClassNotFoundException,
                        InvocationTargetException, IllegalAccessException {

            // Each recognized tag has its text read with nextText, which leaves the parser on that
            // tag's end tag; a tag name that matches no branch is not read at all by this method.
            if (name.equals("id")) {
                ((VegaMediaUploadResponseIq) instance).setUploadId(parser.nextText());
            } else if (name.equals("url")) {
                ((VegaMediaUploadResponseIq) instance).setUrl(parser.nextText());
            } else if (name.equals("method")) {
                ((VegaMediaUploadResponseIq) instance).setMethod(parser.nextText());
            } else if (name.equals("content-type")) {
                ((VegaMediaUploadResponseIq) instance).setContentType(parser.nextText());
            } else if (name.equals("x-amz-date")) {
                ((VegaMediaUploadResponseIq) instance).setAmzDate(parser.nextText());
            } else if (name.equals("authorization")) {
                ((VegaMediaUploadResponseIq) instance).setAmzAuthorization(parser.nextText());
            } else if (name.equals("x-amz-content-sha256")) {
                ((VegaMediaUploadResponseIq) instance).setAmzContentHash(parser.nextText());
            }
        }
    }
}
