/*
 * Parses certificate exchange failure stanzas with the inherited reflective parser and no
 * overrides.
 */
package com.quarano.vega.xmpp.providers;

import com.quarano.vega.xmpp.stanzas.CertificateExchangeFailureStanza;

public class CertificateExchangeFailureProvider extends VegaStanzasProvider<CertificateExchangeFailureStanza>
{
	public CertificateExchangeFailureProvider()
	{
		super(CertificateExchangeFailureStanza.class);
	}
}
