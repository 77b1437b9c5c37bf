/*
 * Declares an extension element named stream with a null namespace, built on
 * AbstractPacketExtension.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

public class StreamPacketExtension extends AbstractPacketExtension
{

  public static final String ELEMENT_NAME = "stream";
  
  public StreamPacketExtension()
  {
    super(null, ELEMENT_NAME);
  }

  
}
