package com.quarano.vega.exceptions;

import com.quarano.vega.xmpp.stanzas.CertificateExchangeFailureStanza;

/**
 * An error the server reported in a stanza. When built from a failure stanza, the message names
 * its code and jid.
 */
public class StanzaException extends Exception {
    private String stanzaMessage;

    public StanzaException() {
    }

    public StanzaException(String message) {
        super(message);
    }

    protected void initFromStanza(CertificateExchangeFailureStanza stanza) {
        stanzaMessage = stanza.getChildElementName() + " " + stanza.getCode() + " for " + stanza.getJid();
    }

    @Override
    public String getMessage() {
        return stanzaMessage != null ? stanzaMessage : super.getMessage();
    }
}
