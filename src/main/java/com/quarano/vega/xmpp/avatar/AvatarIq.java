/*
 * Builds avatar query IQs under the vega:iq:avatar namespace through four static factories: fetch
 * by JID, upload by content hash, apply by upload id, and delete. Each factory sets the IQ type
 * and one operation flag. getIQChildElementBuilder turns each set flag into its child element
 * inside the query.
 */
package com.quarano.vega.xmpp.avatar;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

@Keep
@Deprecated
public class AvatarIq extends IQ {

    public static final String NAMESPACE = "vega:iq:avatar";

    public static final String APPLY_ELEMENT = "apply";
    public static final String UPLOAD_ELEMENT = "upload";
    public static final String FETCH_ELEMENT = "fetch";
    public static final String DELETE_ELEMENT = "delete";

    /**
     * Operation flags; more than one may be set through the public setters, and each set flag adds
     * its own child element.
     */
    private boolean upload = false;
    private boolean fetch = false;
    private boolean apply = false;
    private boolean delete = false;

    private String jid;
    private String url;
    private String uploadId;
    private String hash;


    public AvatarIq() {
        super("query", NAMESPACE);
    }

    /**
     * Create iq for avatar fetch request
     *
     * @param jid The jid of the user for which to fetch the avatar url from server
     */
    public static AvatarIq fetchRequest(String jid) {
        // Rejects null up front so the fetch element always has a JID as its text.
        if (jid == null) {
            throw new IllegalArgumentException("Jid must not be null");
        }
        AvatarIq iq = new AvatarIq();
        // Fetch and upload are sent as get requests; apply and delete below use set because they
        // change the profile.
        iq.setType(Type.get);
        iq.setJid(jid);
        iq.setFetch(true);

        return iq;
    }

    /**
     * Create iq for avatar upload request
     *
     * @param hash Hash (sha1) of the file that should be uploaded
     */
    public static AvatarIq uploadRequest(String hash) {
        if (hash == null) {
            throw new IllegalArgumentException("Hash of the content must not be null");
        }
        AvatarIq iq = new AvatarIq();
        iq.setType(Type.get);
        iq.setUpload(true);
        iq.setHash(hash);

        return iq;
    }

    /**
     * Create Iq for avatar apply request that puts the url of the uploaded avatar to the profile
     * from which it can be fetched
     *
     * @param uploadId The avatar upload id
     */
    public static AvatarIq applyRequest(String uploadId) {
        if (uploadId == null) {
            throw new IllegalArgumentException("Upload id must not be null");
        }
        AvatarIq iq = new AvatarIq();
        iq.setType(Type.set);
        iq.setApply(true);
        iq.setUploadId(uploadId);

        return iq;
    }

    public static AvatarIq deleteRequest() {
        AvatarIq iq = new AvatarIq();
        iq.setType(Type.set);
        iq.setDelete(true);

        return iq;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag before children are appended. Elements are written in the
        // fixed order fetch, apply, upload, delete. For example, fetchRequest("a@b") yields <query
        // xmlns="vega:iq:avatar"><fetch>a@b</fetch></query>.
        xml.rightAngleBracket();
        if (fetch) {
            xml.element(FETCH_ELEMENT, jid);
        }
        if (apply) {
            xml.element(APPLY_ELEMENT, uploadId);
        }
        if (upload) {
            // Upload carries the hash as a content attribute on a self-closing element, e.g.
            // <upload content="HASH"/>, instead of as text.
            xml.halfOpenElement(UPLOAD_ELEMENT);
            xml.attribute("content", hash);
            xml.closeEmptyElement();
        }
        if (delete) {
            xml.element(DELETE_ELEMENT, "");
        }
        return xml;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isFetch() {
        return fetch;
    }

    public void setFetch(boolean fetch) {
        this.fetch = fetch;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
