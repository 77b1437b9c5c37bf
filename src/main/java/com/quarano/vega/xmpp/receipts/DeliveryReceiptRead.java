package com.quarano.vega.xmpp.receipts;

import com.quarano.vega.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A delivery Receipts.
 *
 */
public class DeliveryReceiptRead implements ExtensionElement {

    /**
     * This namespace is shared with the delete and resend extensions, so only the element name
     * tells them apart.
     */
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "read";

    private String id;
    private Date date;

    /**
     * The id must be non-empty or this throws. The date may be null.
     */
    public DeliveryReceiptRead(String id, Date date) {
        this.id = StringUtils.requireNotNullOrEmpty(id, "id must not be null");
        this.date = date;
    }

    public DeliveryReceiptRead () {

    }

    /**
     * Returns the id of the delivery read receipt.
     *
     * @return the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the date of delivery read receipt.
     *
     * @return the date.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Only the id is written, so a date set on this object does not appear in the XML.
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute("id", id);
        buf.closeEmptyElement();
        return buf;
    }

    /**
     * Returns the delivery receipt read that is included in the packet or <tt>null</tt> if none was found.
     *
     * @param packet the stanza to look for its received extension.
     * @return the delivery receipt read found.
     */
    public static DeliveryReceiptRead from(Message packet) {
        return (DeliveryReceiptRead) packet.getExtension(ELEMENT, NAMESPACE);
    }


    /**
     * The received extension provider.
     *
     */
    public static class Provider extends EmbeddedExtensionProvider<DeliveryReceiptRead> {

        @Override
        protected DeliveryReceiptRead createReturnExtension(String currentElement, String currentNamespace,
                Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // An unparsable date leaves date null instead of failing the whole receipt.
            Date date = null;
            try {
                date = DateUtils.parseXmppDate(attributeMap.get("date"));
            } catch (ParseException e) {
                // ignore
            }

            // A missing or empty id still throws from the constructor.
            return new DeliveryReceiptRead(attributeMap.get("id"), date);
        }

    }
}
