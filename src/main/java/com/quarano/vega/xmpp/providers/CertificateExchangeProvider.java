/*
 * Parses certificate exchange stanzas whose element name is chosen per provider instance, always
 * in the urn:vega:iq:certificates namespace. A type child is handled here and passed to
 * setCertificateType; every other child goes through the reflective setter lookup of the base
 * class.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.stanzas.CertificateExchangeStanza;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CertificateExchangeProvider extends VegaStanzasProvider<CertificateExchangeStanza>
{
	protected String elementName;
	
	public CertificateExchangeProvider(String elementName)
	{
		super(CertificateExchangeStanza.class);
		
		this.elementName = elementName;
	}

	@Override
	protected Object createInstance() throws InstantiationException, IllegalAccessException
	{
		// Each instance gets the element name given at construction, so one provider serves one
		// element name.
		return new CertificateExchangeStanza(elementName, "urn:vega:iq:certificates");
	}

	@Override
	protected void parseTag(String tag, XmlPullParser parser, Object instance) throws NoSuchMethodException, IOException, XmlPullParserException, ClassNotFoundException, InvocationTargetException, IllegalAccessException
	{
		// Matched case-insensitively, so TYPE or Type also land here; the reflective path would
		// look for getType/setType instead of the certificate type setter.
		if (tag.equalsIgnoreCase("type"))
		{
			String value = parser.nextText();
			
			((CertificateExchangeStanza)instance).setCertificateType(value);
		}
		else
		{
			super.parseTag(tag, parser, instance);
		}
	}
}
