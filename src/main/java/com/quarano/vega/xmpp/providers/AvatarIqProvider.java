/*
 * Parses an avatar IQ by taking the text content of its root element as the avatar URL, replacing
 * the reflective child-by-child parsing of the base class.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.avatar.AvatarIq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AvatarIqProvider extends VegaStanzasProvider<AvatarIq>
{

	public AvatarIqProvider()
	{
		super(AvatarIq.class);
	}

	@Override
	protected Object createInstance() throws InstantiationException, IllegalAccessException
	{
		// Built with a direct constructor call rather than the base class's Class.newInstance.
		return new AvatarIq();
	}

	@Override
	public AvatarIq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
		AvatarIq result = new AvatarIq();
		
		try
		{
			// nextText accepts text only; if the element holds child tags it throws, which is
			// logged and leaves the URL unset.
			result.setUrl(parser.nextText());
		}
		catch (Exception e)
		{
			Log.w(AvatarIqProvider.class.getSimpleName(), e.getMessage(), e);
		}
		return result;
	}
}
