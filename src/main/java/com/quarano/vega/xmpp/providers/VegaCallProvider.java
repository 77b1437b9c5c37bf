/*
 * Parses call IQs reflectively; the namespace given at construction is passed to every VegaCallIq
 * created, so one provider serves one namespace.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.calls.VegaCallIq;

public class VegaCallProvider extends VegaStanzasProvider<VegaCallIq>
{
	private String namespace;
		
	public VegaCallProvider(String namespace)
	{
		super(VegaCallIq.class);
		
		this.namespace = namespace;
	}

	@Override
	protected Object createInstance() throws InstantiationException, IllegalAccessException
	{
		return new VegaCallIq(namespace);
	}
}
