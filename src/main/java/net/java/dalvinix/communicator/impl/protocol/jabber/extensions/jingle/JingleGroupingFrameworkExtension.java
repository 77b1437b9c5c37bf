package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Jingle grouping framework extension. It carries no content and is
 * serialized as an empty string.
 */
@Deprecated
public class JingleGroupingFrameworkExtension implements ExtensionElement
{
  
  /**
   * Neither field is final, so assigning them changes what every instance reports.
   */
  public static String ELEMENT_NAME = "group";
  public static String NAMESPACE = "urn:xmpp:jingle:apps:grouping:0";
  
  /**
   * Creates a new instance of this grouping packet extension.
   */
  public JingleGroupingFrameworkExtension()
  {
  }
  
  public String getNamespace()
  {
    return NAMESPACE;
  }
  
  public String getElementName()
  {
    return ELEMENT_NAME;
  }
  
  /**
   * Returns the xml representation of this extension, which is always empty.
   * @return an empty string.
   */
  public CharSequence toXML(String enclosingNamespace)
  {
    // Adding this extension to a stanza writes no XML at all, so the receiving side never sees a
    // group element.
    return "";
  }
  
  /**
   * A packet extension provider for the grouping extension.
   */
  public static class Provider extends ExtensionElementProvider<JingleGroupingFrameworkExtension>
  {   
	  
    /**
     * Parses the grouping extension by skipping to its end tag.
     * 
     * @param parser the XML parser, positioned at the starting element of the extension.
     * @return a packet extension.
     * @throws XmlPullParserException if an error occurs parsing the XML.
     */
    public JingleGroupingFrameworkExtension parse(XmlPullParser parser, int depth)
        throws XmlPullParserException, IOException, SmackException
    {
      // The parsed extension holds nothing; only the parser position matters here.
      JingleGroupingFrameworkExtension ext = new JingleGroupingFrameworkExtension();

      int eventType;
      // Skips every tag until an end tag named group or the end of the document, discarding any
      // nested content.
      do
      {
        eventType = parser.nextTag();
      } while ((eventType != XmlPullParser.END_TAG || !parser.getName().equals(ELEMENT_NAME))
          && eventType != XmlPullParser.END_DOCUMENT);
      return ext;
    }
  }
}
