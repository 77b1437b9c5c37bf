/*
 * Parses SMS OTP authorization request IQs with the inherited reflective parser; createInstance is
 * not overridden, so each IQ is built through its no-argument constructor.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.stanzas.SMSOtpAuthorizationRequestIQ;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SMSOtpAuthorizationIQProvider extends VegaStanzasProvider<SMSOtpAuthorizationRequestIQ>
{
	public SMSOtpAuthorizationIQProvider()
	{
		super(SMSOtpAuthorizationRequestIQ.class);
	}

	@Override
	public SMSOtpAuthorizationRequestIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		// Delegates unchanged to the reflective parse of the base class.
		return super.parse(parser, initialDepth);
	}
}
