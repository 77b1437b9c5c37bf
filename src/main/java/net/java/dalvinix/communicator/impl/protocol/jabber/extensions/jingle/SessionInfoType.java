package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

/**
 * Session info types (XEP-0167). The constant names are the element names written on the wire.
 */
public enum SessionInfoType
{
  active,
  hold,
  ringing,
  unhold
}
