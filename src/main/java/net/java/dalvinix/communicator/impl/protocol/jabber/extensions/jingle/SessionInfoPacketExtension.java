package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/**
 * A session-info payload (XEP-0167): an empty element named after its type, e.g.
 * &lt;ringing xmlns='urn:xmpp:jingle:apps:rtp:info:1'/&gt;.
 */
public class SessionInfoPacketExtension extends AbstractPacketExtension
{
  public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:info:1";

  private final SessionInfoType type;

  public SessionInfoPacketExtension(SessionInfoType type)
  {
    this(NAMESPACE, type.toString(), type);
  }

  /**
   * Lets subclasses put the same payload in their own namespace.
   */
  protected SessionInfoPacketExtension(String namespace, String elementName, SessionInfoType type)
  {
    super(namespace, elementName);
    this.type = type;
  }

  public SessionInfoType getType()
  {
    return type;
  }
}
