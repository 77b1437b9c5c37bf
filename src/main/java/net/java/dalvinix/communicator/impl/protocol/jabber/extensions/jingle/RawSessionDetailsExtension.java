/*
 * Carries raw session details as a raw-session extension element, with optional quality and sid
 * attributes and the details as text. toXML writes the details inside a CDATA section. The
 * Provider reads the attributes and the element's text back, and tags the result with its own
 * namespace.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RawSessionDetailsExtension implements ExtensionElement
{
   public final static String ELEMENT_NAME = "raw-session";
   public final static String NAMESPACE_ENCRYPTED = "urn:xmpp:jingle:apps:vega:raw-session:0";
   
   public String sessionId;
   public String sessionDetails;
   /**
    * Boxed so that null means absent, and toXML then leaves out the quality attribute.
    */
   public Integer quality;
   
   private String namespace = NAMESPACE_ENCRYPTED;
   
   public RawSessionDetailsExtension() {};
   /**
    * sessionId stays null here, so no sid is written until the field is assigned.
    */
   public RawSessionDetailsExtension(String sessionDetails, Integer quality, String namespace)
    {
	this.sessionDetails = sessionDetails;
	this.quality = quality;
	this.namespace = namespace;
    }
  
  // Returns NAMESPACE_ENCRYPTED by default unless overridden
  public String getNamespace()
  {
    return this.namespace;
  }

  public void setNamespace(String namespace)
    {
	this.namespace = namespace;
    }
  
  public static class Provider extends ExtensionElementProvider<RawSessionDetailsExtension>
  {
	private String namespace = NAMESPACE_ENCRYPTED;
	
	public Provider(String namespace) {
	    this.namespace = namespace;
	}
	
	public RawSessionDetailsExtension parse(XmlPullParser parser, int depth)
		throws XmlPullParserException, IOException, SmackException
      {
	  RawSessionDetailsExtension raw = new RawSessionDetailsExtension();
	  raw.setNamespace(namespace);
	  
	  for (int i = 0; i<parser.getAttributeCount(); i++) {
	    String attribute = parser.getAttributeName(i);
	    
	    if ("quality".equals(attribute)) {
		// A non-numeric quality throws NumberFormatException out of parse.
		raw.quality = Integer.parseInt(parser.getAttributeValue(i));
	    } else if ("sid".equals(attribute)) {
		raw.sessionId = parser.getAttributeValue(i);
	    }
	  }
	  // nextText is called while the parser is on the raw-session start tag. It returns the
	  // element's text, and a CDATA section comes back as plain text.
	  raw.setSessionDetails(parser.nextText());
	  ParserUtils.forwardToEndTagOfDepth(parser, depth);
	  
	  return raw;
      }
  }
  
    @Override
  public CharSequence toXML(String enclosingNamespace)
  {
    XmlStringBuilder b = new XmlStringBuilder(this);
    if (quality != null) b.attribute("quality", quality.intValue());
    if (sessionId != null) b.attribute("sid", sessionId);
    b.rightAngleBracket();
    // CDATA keeps the details unescaped. With null details the element has an empty body.
    if (sessionDetails != null) b.append("<![CDATA[").append(sessionDetails).append("]]>");
    b.closeElement(ELEMENT_NAME);
    return b;
  }

  public String getSessionDetails() {
    return sessionDetails;
  }
  
  public void setSessionDetails(String SessionDetails) {
    this.sessionDetails = SessionDetails;
  }

  public String getElementName() {
    return ELEMENT_NAME;
  }

}
