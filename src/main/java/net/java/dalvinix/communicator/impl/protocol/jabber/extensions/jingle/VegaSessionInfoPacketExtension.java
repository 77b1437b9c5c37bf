package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Enriches the Jingle protocol with the SessionInfoPacketExtension.
 * This implementation adds the vega-specific session content info attributes.
 *
 */
public class VegaSessionInfoPacketExtension
        extends SessionInfoPacketExtension
{
  /**
   * The namespace that we are using
   */
  public final static String NAMESPACE = "urn:xmpp:jingle:apps:vega:session:info";

  public VegaSessionInfoPacketExtension(SessionInfoType type)
  {
	  this(type, null);
  }
  
  public VegaSessionInfoPacketExtension(SessionInfoType type, Map<String, SessionContentInfoType> infoMap)
  {
    // The element name is the type's string form, so it varies with the type; a null type throws
    // NullPointerException.
    super(NAMESPACE, type.toString(), type);
    if (infoMap != null)
    {
      Iterator<Entry<String, SessionContentInfoType>> iter = infoMap.entrySet().iterator();
      while (iter.hasNext())
      {
        Entry<String, SessionContentInfoType> entry = iter.next();
        // Each map key becomes an attribute name whose value is the constant's name, e.g.
        // {"audio": ok} writes audio="ok"; a null value throws NullPointerException.
        setAttribute(entry.getKey(), entry.getValue().name());
      }
    }
  }
  
  /**
   * Returns the session content info type.
   * @param neName under which the session content is
   * @return the session content type, or null if it is missing or unknown
   */
  public SessionContentInfoType getSessionContentInfo(String neName)
  {
    try
    {
      // A missing attribute gives NullPointerException and an unknown value
      // IllegalArgumentException; both are caught and reported as null.
      return SessionContentInfoType.valueOf(this.getAttribute(neName).toString());
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  /**
   * Sets the specified content info type under the specified name.
   * @param neName the name of the node under which the specified content info will be set.
   * @param contninfoType the session content info type that we want to set.
   */
  public void setSessionContentInfo(String neName, SessionContentInfoType contninfoType)
  {
    this.setAttribute(neName, contninfoType.name());
  }
}
