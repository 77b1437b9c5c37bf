package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The reason element of a jingle stanza: a condition element, an optional text and an optional
 * application-specific element, e.g. &lt;reason&gt;&lt;busy/&gt;&lt;/reason&gt;.
 */
public class ReasonPacketExtension implements ExtensionElement
{
  public static final String ELEMENT_NAME = "reason";

  private final Reason reason;

  private final String text;

  private final ExtensionElement otherExtension;

  /**
   * An empty or null text and a null other extension are left out.
   */
  public ReasonPacketExtension(Reason reason, String text, ExtensionElement otherExtension)
  {
    this.reason = reason;
    this.text = text;
    this.otherExtension = otherExtension;
  }

  public Reason getReason()
  {
    return reason;
  }

  public String getElementName()
  {
    return ELEMENT_NAME;
  }

  /**
   * The reason element lives in the namespace of the jingle element, so it has none of its own.
   */
  public String getNamespace()
  {
    return null;
  }

  public CharSequence toXML(String enclosingNamespace)
  {
    XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNamespace);
    xml.rightAngleBracket();
    xml.emptyElement(reason.toString());
    if (text != null && !text.isEmpty())
      xml.element("text", text);
    if (otherExtension != null)
      xml.append(otherExtension.toXML(enclosingNamespace));
    xml.closeElement(ELEMENT_NAME);
    return xml;
  }
}
