/*
 * Parses an SMS OTP authorization confirmation IQ whose payload is a set of extension elements.
 * The outer provider walks the IQ's children and hands each start tag to
 * PacketParserUtils.addExtensionElement, which builds an extension from the element's name and
 * namespace and attaches it to the IQ. The two nested providers parse x elements: one reads jid,
 * code, phone and password, the other the certificate request fields. Each nested parser copies
 * the text of known child tags into setters and returns at the first closing x tag.
 */
package com.quarano.vega.xmpp.providers;

import android.util.Log;

import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ.CSRExtension;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ.SMSOTPConfirmationExtension;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses SMS OTP authorization confirmation IQs together with their extension elements.
 */
public class SMSOtpAuthorizationConfirmationIQProvider extends IQProvider<SMSOTPAuthorizationConfirmationIQ>
{
	/**
	 * Namespace given to every IQ this provider builds.
	 */
	private String namespace;

	/**
	 * Creates a provider producing IQs in the given namespace.
	 */
	public SMSOtpAuthorizationConfirmationIQProvider(String namespace)
	{
		super();
		this.namespace = namespace;
	}

	@Override
	public SMSOTPAuthorizationConfirmationIQ parse(XmlPullParser parser, int initialDepth) throws Exception
	{
		SMSOTPAuthorizationConfirmationIQ smsAuth = new SMSOTPAuthorizationConfirmationIQ(namespace);
		boolean done = false;
		
		while (!done)
		{
			int eventType = parser.next();
			String elementName = parser.getName();
			// This local holds the current element's namespace for addExtensionElement; the IQ
			// itself was built with the field value above.
			String namespace = parser.getNamespace();
            
			if (eventType == XmlPullParser.START_TAG)
			{
				// Each child start tag becomes an extension on the IQ, keyed by its element name
				// and namespace.
				PacketParserUtils.addExtensionElement(smsAuth, parser, elementName, namespace);
			}
			if (eventType == XmlPullParser.END_TAG)
			{
				// Only the end tag named ELEMENT_NAME stops the loop; every other end tag is
				// passed over.
				if (parser.getName().equals(SMSOTPAuthorizationConfirmationIQ.ELEMENT_NAME))
				{
					done = true;
				}
			}
		}
		return smsAuth;
	}

	public static class SMSOtpExtensionProvider extends ExtensionElementProvider<SMSOTPConfirmationExtension>
	{
		public SMSOtpExtensionProvider()
		{
			super();
		}

		@Override
		public SMSOTPConfirmationExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
		{
			SMSOTPConfirmationExtension result = new SMSOTPConfirmationExtension();

			parsing:
			while (true)
			{
				switch (parser.next())
				{
					case XmlPullParser.START_TAG:
					{
						String tagName = parser.getName();
						
						// Tags not listed are skipped: their events flow through the loop with no
						// effect.
						switch (tagName)
						{
							case "jid":
								// nextText leaves the parser on this child's end tag, so the next
								// call to next moves past it.
								result.setJid(parser.nextText());
								break;

							case "code":
								result.setCode(parser.nextText());
								break;

							case "phone":
								result.setPhone(parser.nextText());
								break;

							case "password":
								result.setPassword(parser.nextText());
								break;
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						switch (parser.getName())
						{
							case "x":
								// The labeled break exits the while loop; a plain break would only
								// leave the switch.
								break parsing;
						}
						break;
					}
				}
			}
			return result;
		}
	}
	
	public static class CSRExtensionProvider extends ExtensionElementProvider<CSRExtension>
	{
		public CSRExtensionProvider()
		{
			super();
		}

		@Override
		public CSRExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
		{
			CSRExtension result = new CSRExtension();
			
			parsing:
			while (true)
			{
				switch (parser.next())
				{
					case XmlPullParser.START_TAG:
					{
						String tagName = parser.getName();
						
						// Example: an x element with children id "7", csr "abc" and active "1"
						// yields id "7", csr "abc" and active 1.
						switch (tagName)
						{
							case "id":
								result.setId(parser.nextText());
								break;

							case "jid":
								result.setJid(parser.nextText());
								break;

							case "csr":
								result.setCsr(parser.nextText());
								break;

							case "body":
								result.setBody(parser.nextText());
								break;

							case "type":
								result.setCertificateType(parser.nextText());
								break;
								
							case "active":
								try
								{
									// Text that is not an integer is logged as a warning and
									// leaves active unset, and parsing continues with the next
									// tag.
									result.setActive(Integer.parseInt(parser.nextText()));
								}
								catch (Exception e)
								{
									Log.w("SMSOtpAuthProvider", e.getMessage(), e);
								}
								break;
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						switch (parser.getName())
						{
							case "x":
								break parsing;
						}
						break;
					}
				}
			}
			return result;
		}
	}
}
