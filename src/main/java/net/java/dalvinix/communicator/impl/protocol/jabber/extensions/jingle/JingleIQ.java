package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

/**
 * A jingle IQ (XEP-0166). The action, initiator, responder and sid go in attributes; reason and
 * session info are children. Other payloads (raw-session, ice-candidate, participant) are added as
 * stanza extensions, which IQ writes inside the jingle element. Vega adds a session info in its own
 * namespace carrying the audio/video state, and an optional timestamp attribute (milliseconds since
 * the epoch) telling when the session was started.
 */
public class JingleIQ extends IQ
{
  public static final String ELEMENT_NAME = "jingle";

  public static final String NAMESPACE = "urn:xmpp:jingle:1";

  public static final String ACTION_ATTR_NAME = "action";

  public static final String INITIATOR_ATTR_NAME = "initiator";

  public static final String RESPONDER_ATTR_NAME = "responder";

  public static final String SID_ATTR_NAME = "sid";

  public static final String TIMESTAMP_ATTR_NAME = "timestamp";

  private static final SecureRandom RANDOM = new SecureRandom();

  private JingleAction action;

  private String initiator;

  private String responder;

  private String sid;

  private Date timestamp;

  private ReasonPacketExtension reason;

  private SessionInfoPacketExtension sessionInfo;

  private VegaSessionInfoPacketExtension vegaSessionInfo;

  /**
   * A jingle element in the standard namespace.
   */
  public JingleIQ()
  {
    this(ELEMENT_NAME, NAMESPACE);
  }

  /**
   * A jingle element in another namespace, e.g. the group call ones.
   */
  public JingleIQ(String element, String namespace)
  {
    super(element, namespace);
  }

  /**
   * Takes only the element name and namespace of the given IQ, so a reply uses the namespace of
   * its request. Addresses, id, type and attributes are not copied.
   */
  public JingleIQ(IQ iq)
  {
    this(iq.getChildElementName(), iq.getChildElementNamespace());
  }

  /**
   * Random session id, about 13 base-32 characters.
   */
  public static String generateSID()
  {
    return new BigInteger(64, RANDOM).toString(32);
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
  {
    if (action != null)
      xml.attribute(ACTION_ATTR_NAME, action.toString());
    xml.optAttribute(INITIATOR_ATTR_NAME, initiator);
    xml.optAttribute(RESPONDER_ATTR_NAME, responder);
    xml.optAttribute(SID_ATTR_NAME, sid);
    if (timestamp != null)
      xml.attribute(TIMESTAMP_ATTR_NAME, Long.toString(timestamp.getTime()));

    if (reason == null && sessionInfo == null && vegaSessionInfo == null)
    {
      xml.setEmptyElement();
      return xml;
    }
    xml.rightAngleBracket();
    if (reason != null)
      xml.append(reason.toXML(getChildElementNamespace()));
    if (sessionInfo != null)
      xml.append(sessionInfo.toXML(getChildElementNamespace()));
    if (vegaSessionInfo != null)
      xml.append(vegaSessionInfo.toXML(getChildElementNamespace()));
    return xml;
  }

  public JingleAction getAction()
  {
    return action;
  }

  public void setAction(JingleAction action)
  {
    this.action = action;
  }

  public String getInitiator()
  {
    return initiator;
  }

  public void setInitiator(String initiator)
  {
    this.initiator = initiator;
  }

  public String getResponder()
  {
    return responder;
  }

  public void setResponder(String responder)
  {
    this.responder = responder;
  }

  public String getSID()
  {
    return sid;
  }

  public void setSID(String sid)
  {
    this.sid = sid;
  }

  /**
   * Null when the stanza carried no timestamp.
   */
  public Date getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(Date timestamp)
  {
    this.timestamp = timestamp;
  }

  public ReasonPacketExtension getReason()
  {
    return reason;
  }

  public void setReason(ReasonPacketExtension reason)
  {
    this.reason = reason;
  }

  public SessionInfoPacketExtension getSessionInfo()
  {
    return sessionInfo;
  }

  public void setSessionInfo(SessionInfoPacketExtension sessionInfo)
  {
    this.sessionInfo = sessionInfo;
  }

  public VegaSessionInfoPacketExtension getVegaSessionInfo()
  {
    return vegaSessionInfo;
  }

  public void setVegaSessionInfo(VegaSessionInfoPacketExtension vegaSessionInfo)
  {
    this.vegaSessionInfo = vegaSessionInfo;
  }
}
