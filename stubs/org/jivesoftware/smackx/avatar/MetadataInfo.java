// Stand-in for the forked Smack API org.jivesoftware.smackx.avatar.MetadataInfo (not in Smack
// 4.3.4): one <info/> of XEP-0084 avatar metadata, here with the HTTP url of the picture.
package org.jivesoftware.smackx.avatar;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class MetadataInfo {

    private final String id;
    private final String url;
    private final long bytes;
    private final String type;

    /**
     * @param id    the avatar's id (XEP-0084: SHA-1 of the image data)
     * @param url   where the picture can be fetched, null if only published as data
     * @param bytes size of the picture
     * @param type  its content type, e.g. image/png
     */
    public MetadataInfo(String id, String url, long bytes, String type) {
        this.id = id;
        this.url = url;
        this.bytes = bytes;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("info");
        xml.attribute("bytes", String.valueOf(bytes));
        xml.optAttribute("id", id);
        xml.optAttribute("type", type);
        xml.optAttribute("url", url);
        xml.closeEmptyElement();
        return xml;
    }
}
