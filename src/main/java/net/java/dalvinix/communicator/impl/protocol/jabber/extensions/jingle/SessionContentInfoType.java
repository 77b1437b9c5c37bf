package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

/**
 * Session content info types as according to Vega extension for Jingle.
 */
public enum SessionContentInfoType
{
  /**
   * The constant names are the attribute values written on the wire, so renaming one changes what
   * peers receive.
   */
  ok,
  off
}
