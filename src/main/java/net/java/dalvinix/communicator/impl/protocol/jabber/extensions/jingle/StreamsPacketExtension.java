/*
 * Declares an extension element named streams with a null namespace, built on
 * AbstractPacketExtension, holding a private list of stream elements that starts empty.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

public class StreamsPacketExtension extends AbstractPacketExtension
{

  public static final String ELEMENT_NAME = "streams";

 private List<StreamPacketExtension> streamList = new ArrayList<StreamPacketExtension>();

  
  public StreamsPacketExtension()
  {
    super(null, ELEMENT_NAME);
  }

}
