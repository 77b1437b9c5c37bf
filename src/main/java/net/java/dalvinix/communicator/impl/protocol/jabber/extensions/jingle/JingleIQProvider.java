package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.Date;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.ParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses jingle IQs of one namespace. Reason, session info, Vega session info and participant
 * children are read here; any other child goes through the extension providers registered with
 * ProviderManager (see initProviders), or becomes a generic extension element.
 */
public class JingleIQProvider extends IQProvider<JingleIQ>
{
  private final String namespace;

  /**
   * @param namespace the namespace of the jingle element, given to the parsed IQs.
   */
  public JingleIQProvider(String namespace)
  {
    this.namespace = namespace;
  }

  /**
   * Registers the provider for the standard jingle namespace and the providers of the Vega
   * payloads carried in jingle IQs.
   */
  public static void initProviders()
  {
    ProviderManager.addIQProvider(JingleIQ.ELEMENT_NAME, JingleIQ.NAMESPACE, new JingleIQProvider(JingleIQ.NAMESPACE));

    ProviderManager.addExtensionProvider(RawSessionDetailsExtension.ELEMENT_NAME, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED,
        new RawSessionDetailsExtension.Provider(RawSessionDetailsExtension.NAMESPACE_ENCRYPTED));

    // The namespace tells an added candidate from a removed one, so each gets its own provider
    for (String candidateNamespace : new String[] {IceCandidateDetailsExtension.NAMESPACE,
        IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE, IceCandidateDetailsExtension.REMOVED_NAMESPACE})
    {
      ProviderManager.addExtensionProvider(IceCandidateDetailsExtension.ELEMENT_NAME, candidateNamespace,
          new IceCandidateDetailsExtension.Provider(candidateNamespace));
    }
  }

  @Override
  public JingleIQ parse(XmlPullParser parser, int initialDepth) throws Exception
  {
    JingleIQ jingleIQ = new JingleIQ(JingleIQ.ELEMENT_NAME, namespace);

    String action = parser.getAttributeValue("", JingleIQ.ACTION_ATTR_NAME);
    if (action != null)
      jingleIQ.setAction(JingleAction.parseString(action));
    jingleIQ.setInitiator(parser.getAttributeValue("", JingleIQ.INITIATOR_ATTR_NAME));
    jingleIQ.setResponder(parser.getAttributeValue("", JingleIQ.RESPONDER_ATTR_NAME));
    jingleIQ.setSID(parser.getAttributeValue("", JingleIQ.SID_ATTR_NAME));
    Long timestamp = ParserUtils.getLongAttribute(parser, JingleIQ.TIMESTAMP_ATTR_NAME);
    if (timestamp != null)
      jingleIQ.setTimestamp(new Date(timestamp));

    outerloop: while (true)
    {
      int eventType = parser.next();
      switch (eventType)
      {
        case XmlPullParser.START_TAG:
        {
          String elementName = parser.getName();
          String elementNamespace = parser.getNamespace();

          if (ReasonPacketExtension.ELEMENT_NAME.equals(elementName))
          {
            jingleIQ.setReason(parseReason(parser));
          }
          else if (SessionInfoPacketExtension.NAMESPACE.equals(elementNamespace))
          {
            jingleIQ.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.valueOf(elementName)));
          }
          else if (VegaSessionInfoPacketExtension.NAMESPACE.equals(elementNamespace))
          {
            VegaSessionInfoPacketExtension info = new VegaSessionInfoPacketExtension(SessionInfoType.valueOf(elementName));
            readAttributes(parser, info);
            jingleIQ.setVegaSessionInfo(info);
          }
          else if (ParticipantExtension.ELEMENT_NAME.equals(elementName))
          {
            ParticipantExtension participant = new ParticipantExtension();
            readAttributes(parser, participant);
            jingleIQ.addExtension(participant);
          }
          else
          {
            PacketParserUtils.addExtensionElement(jingleIQ, parser, elementName, elementNamespace);
          }
          break;
        }
        case XmlPullParser.END_TAG:
          if (parser.getDepth() == initialDepth)
            break outerloop;
          break;
        case XmlPullParser.END_DOCUMENT:
          throw new IllegalStateException("Unexpected end of document in a jingle element");
      }
    }
    return jingleIQ;
  }

  /**
   * Reads &lt;reason&gt;&lt;condition/&gt;&lt;text&gt;..&lt;/text&gt;&lt;/reason&gt; up to its end tag.
   * Only the first condition element counts. An unknown condition throws
   * IllegalArgumentException.
   */
  private static ReasonPacketExtension parseReason(XmlPullParser parser) throws Exception
  {
    int depth = parser.getDepth();
    Reason reason = null;
    String text = null;
    while (true)
    {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG)
      {
        if ("text".equals(parser.getName()))
          text = parser.nextText();
        else if (reason == null)
          reason = Reason.parseString(parser.getName());
      }
      else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)
      {
        break;
      }
    }
    return new ReasonPacketExtension(reason, text, null);
  }

  private static void readAttributes(XmlPullParser parser, AbstractPacketExtension extension)
  {
    for (int i = 0; i < parser.getAttributeCount(); i++)
      extension.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
  }
}
