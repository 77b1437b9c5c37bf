package net.java.dalvinix.communicator.impl.protocol.jabber.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Base of the extensions that are an element name, an optional namespace and a set of attributes.
 * Attributes are written in the order they were first set.
 */
public abstract class AbstractPacketExtension implements ExtensionElement
{
  private final String namespace;

  private final String elementName;

  private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

  /**
   * A null namespace writes no xmlns, so the element takes the namespace of its parent.
   */
  protected AbstractPacketExtension(String namespace, String elementName)
  {
    this.namespace = namespace;
    this.elementName = elementName;
  }

  public String getElementName()
  {
    return elementName;
  }

  public String getNamespace()
  {
    return namespace;
  }

  /**
   * A null value removes the attribute.
   */
  public void setAttribute(String name, Object value)
  {
    synchronized (attributes)
    {
      if (value != null)
        attributes.put(name, value);
      else
        attributes.remove(name);
    }
  }

  public Object getAttribute(String name)
  {
    synchronized (attributes)
    {
      return attributes.get(name);
    }
  }

  public String getAttributeAsString(String name)
  {
    Object value = getAttribute(name);
    return value == null ? null : value.toString();
  }

  public CharSequence toXML(String enclosingNamespace)
  {
    XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNamespace);
    synchronized (attributes)
    {
      for (Map.Entry<String, Object> entry : attributes.entrySet())
        xml.attribute(entry.getKey(), entry.getValue().toString());
    }
    xml.closeEmptyElement();
    return xml;
  }
}
