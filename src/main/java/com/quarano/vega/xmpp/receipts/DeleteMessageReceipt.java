package com.quarano.vega.xmpp.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A delete-message.
 *
 */
public class DeleteMessageReceipt implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "delete_message";

    private String id;

    /**
     * A null or empty id throws, so a parsed element without an id attribute fails inside the
     * provider.
     */
    public DeleteMessageReceipt(String id) {
        this.id = StringUtils.requireNotNullOrEmpty(id, "id must not be null");
    }

    public DeleteMessageReceipt () {

    }

    /**
     * Returns the id of the delete-message.
     *
     * @return the id.
     */
    public String getId() {
        return id;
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
    public CharSequence toXML(String enclosingNamespace) {
        // Serialises as a self-closing delete_message element in urn:xmpp:receipts. The id
        // attribute is its only content.
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute("id", id);
        buf.closeEmptyElement();
        return buf;
    }


    /**
     * Returns the delete-message receipt that is included in the packet or <tt>null</tt> if none was found.
     *
     * @param packet the stanza to look for its received extension.
     * @return the delete-message receipt found.
     */
    public static DeleteMessageReceipt from(Message packet) {
        // Returns null when the message has no extension under this element and namespace. The
        // cast assumes that whatever is registered there is a DeleteMessageReceipt.
        return (DeleteMessageReceipt) packet.getExtension(ELEMENT, NAMESPACE);
    }


    /**
     * The received delete-message extension provider.
     *
     */
    public static class Provider extends EmbeddedExtensionProvider<DeleteMessageReceipt> {

        @Override
        protected DeleteMessageReceipt createReturnExtension(String currentElement, String currentNamespace,
                Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Only the id attribute is used. Any child content is ignored.
            return new DeleteMessageReceipt(attributeMap.get("id"));
        }

    }
}
