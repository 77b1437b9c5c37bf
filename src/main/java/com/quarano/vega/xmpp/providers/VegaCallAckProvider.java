/*
 * Parses call acknowledgement stanzas reflectively, building each instance with a direct
 * constructor call instead of Class.newInstance.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.calls.VegaCallAck;

public class VegaCallAckProvider extends VegaStanzasProvider<VegaCallAck>
{
	public VegaCallAckProvider()
	{
		super(VegaCallAck.class);
	}

	@Override
	protected Object createInstance() throws InstantiationException, IllegalAccessException
	{
		return new VegaCallAck();
	}
	
}
