package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/**
 * Participant packet extension, representing a participant of a group call.
 *
 */
public class ParticipantExtension extends AbstractPacketExtension
{
  public static final String NAMESPACE = "urn:xmpp:jingle:group:0";
  public static final String ELEMENT_NAME = "participant";
  
  public static final String JID_ATTR_NAME = "jid";
  public static final String NAME_ATTR_NAME = "name";
  
  /**
   * Creates a new instance of this class.
   */
  public ParticipantExtension()
  {
    // Every participant element uses this namespace and element name; the jid is kept as an
    // attribute.
    super(NAMESPACE, ELEMENT_NAME);
  }
  
  public String getJid()
  {
    return getAttributeAsString(JID_ATTR_NAME);
  }
  
  public void setJid(String jid)
  {
    setAttribute(JID_ATTR_NAME, jid);
  }

}
