// Stand-in for the forked Smack API org.jivesoftware.smackx.avatar.MetadataExtension (not in Smack
// 4.3.4): the XEP-0084 <metadata xmlns='urn:xmpp:avatar:metadata'/> payload. No info means the
// user has no avatar.
package org.jivesoftware.smackx.avatar;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A null list is kept as empty; toXML then writes a self-closing metadata element, and otherwise
 * wraps each info's XML in list order.
 */
public class MetadataExtension implements ExtensionElement {

    public static final String ELEMENT = "metadata";
    public static final String NAMESPACE = "urn:xmpp:avatar:metadata";

    private final List<MetadataInfo> infos;

    public MetadataExtension(List<MetadataInfo> infos) {
        this.infos = infos != null ? infos : Collections.<MetadataInfo>emptyList();
    }

    public List<MetadataInfo> getInfos() {
        return infos;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (infos.isEmpty()) {
            xml.closeEmptyElement();
            return xml;
        }
        xml.rightAngleBracket();
        for (MetadataInfo info : infos) {
            xml.append(info.toXML());
        }
        xml.closeElement(this);
        return xml;
    }
}
