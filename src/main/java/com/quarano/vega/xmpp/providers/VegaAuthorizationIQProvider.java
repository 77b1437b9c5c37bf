/*
 * Parses authorization IQs with the inherited reflective parser and the default no-argument
 * instance creation.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.stanzas.VegaAuthorizationIQ;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VegaAuthorizationIQProvider extends VegaStanzasProvider<VegaAuthorizationIQ>
{
	public VegaAuthorizationIQProvider()
	{
		super(VegaAuthorizationIQ.class);
	}

	@Override
	public VegaAuthorizationIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		// Delegates unchanged to the reflective parse of the base class.
		return super.parse(parser, initialDepth);
	}
}
