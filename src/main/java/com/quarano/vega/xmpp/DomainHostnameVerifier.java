package com.quarano.vega.xmpp;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts the TLS session only for the one XMPP domain given, and only if the server certificate
 * names that domain: in a DNS subject alternative name or, for a certificate without any, in the
 * subject's common name.
 */
public class DomainHostnameVerifier implements HostnameVerifier {
    private static final int DNS_NAME = 2;

    private final String domain;

    public DomainHostnameVerifier(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (!domain.equalsIgnoreCase(hostname)) {
            return false;
        }
        try {
            Certificate[] chain = session.getPeerCertificates();
            X509Certificate certificate = (X509Certificate) chain[0];
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    if (((Integer) name.get(0)) == DNS_NAME && domain.equalsIgnoreCase((String) name.get(1))) {
                        return true;
                    }
                }
                return false;
            }
            for (String part : certificate.getSubjectX500Principal().getName().split(",")) {
                if (part.trim().equalsIgnoreCase("CN=" + domain)) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
        return false;
    }
}
