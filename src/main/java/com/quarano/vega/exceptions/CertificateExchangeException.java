/*
 * Carries the JID and error code of a failed certificate exchange; the stanza constructor copies
 * both from the failure stanza after initFromStanza runs on it. The other constructors leave both
 * fields null until the setters are used.
 */
package com.quarano.vega.exceptions;

import com.quarano.vega.xmpp.stanzas.CertificateExchangeFailureStanza;

public class CertificateExchangeException extends StanzaException {
    protected String errorType;
    protected String jid;

    public CertificateExchangeException() {
    }

    public CertificateExchangeException(String message) {
        super(message);
    }

    public CertificateExchangeException(CertificateExchangeFailureStanza stanza) {
        initFromStanza(stanza);
        jid = stanza.getJid();
        errorType = stanza.getCode();
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
