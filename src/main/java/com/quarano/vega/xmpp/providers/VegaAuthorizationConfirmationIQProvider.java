/*
 * Parses authorization confirmation IQs with the inherited reflective parser, building each
 * through its no-argument constructor.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.stanzas.VegaAuthorizationConfirmationIQ;

public class VegaAuthorizationConfirmationIQProvider extends VegaStanzasProvider<VegaAuthorizationConfirmationIQ>
{
	public VegaAuthorizationConfirmationIQProvider()
	{
		super(VegaAuthorizationConfirmationIQ.class);
	}
}
