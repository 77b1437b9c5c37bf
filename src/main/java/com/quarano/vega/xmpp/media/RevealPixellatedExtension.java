/*
 * Represents an empty reveal_pixellated element in the vega:iq:images namespace that carries a
 * message id and an integer step as attributes. toXML writes them and the nested Provider reads
 * them back from the same attributes, so both sides must agree on the names id and step.
 */
package com.quarano.vega.xmpp.media;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RevealPixellatedExtension implements ExtensionElement
{
	public static final String ELEMENT = "reveal_pixellated";
	public static final String NAMESPACE = "vega:iq:images";
	
	/**
	 * May be null, in which case toXML leaves out the id attribute.
	 */
	private String messageId;
	/**
	 * Stays 0 when never set or when a parsed element has no step attribute; it is written in
	 * every case.
	 */
	private int step;

	public RevealPixellatedExtension()
	{
	}

	public RevealPixellatedExtension(String messageId, int step)
	{
		this.messageId = messageId;
		this.step = step;
	}

	@Override
	public CharSequence toXML(String enclosingNamespace)
	{
		XmlStringBuilder xml = new XmlStringBuilder(this);

		if (messageId != null)
		{
			xml.attribute("id", messageId);
		}
		xml.attribute("step", step);
		// Gives a self-closing element; for id "m1" and step 2 the output carries id="m1" and
		// step="2" with no body.
		xml.closeEmptyElement();

		return xml;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public int getStep()
	{
		return step;
	}

	public void setStep(int step)
	{
		this.step = step;
	}

	@Override
	public String getElementName()
	{
		return ELEMENT;
	}

	@Override
	public String getNamespace()
	{
		return NAMESPACE;
	}

	public static class Provider extends ExtensionElementProvider<RevealPixellatedExtension>
	{
		public Provider()
		{
			super();
		}

		@Override
		public RevealPixellatedExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
		{
			RevealPixellatedExtension result = new RevealPixellatedExtension();

			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				String attrName = parser.getAttributeName(i);

				// Attributes other than id and step are ignored; a step value that is not an
				// integer makes parseInt throw NumberFormatException.
				if (attrName.equals("id"))
				{
					result.setMessageId(parser.getAttributeValue(i));
				}
				else if (attrName.equals("step"))
				{
					result.setStep(Integer.parseInt(parser.getAttributeValue(i)));
				}
			}
			return result;
		}
	}
}
