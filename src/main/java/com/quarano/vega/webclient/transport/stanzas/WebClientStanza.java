/*
 * Defines the IQ stanza used for web client binding: a query element in a fixed namespace carrying
 * an optional topic, destination session id and payload. The topic constants name the message
 * kinds that can go in the topic element, and the nested Provider ties this class to the shared
 * stanza provider base.
 */
package com.quarano.vega.webclient.transport.stanzas;

import com.quarano.vega.xmpp.providers.VegaStanzasProvider;

import org.jivesoftware.smack.packet.IQ;

public class WebClientStanza extends IQ {
    public static final String NAMESPACE = "vega:web:bind";

    public static final String TOPIC_OFFER_FETCH = "offer-fetch";
    public static final String TOPIC_OFFER = "offer";
    public static final String TOPIC_ANSWER = "answer";
    public static final String TOPIC_ICE_CANDIDATE = "ice-candidate";
    public static final String TOPIC_QR_SCANNED = "qr-scanned";
    public static final String TOPIC_LOGOUT = "logout";

    private String topic;
    private String payload;
    private String destinationSessionId;

    public WebClientStanza() {
        // Every instance uses the query element in NAMESPACE; no other constructor exists.
        super("query", NAMESPACE);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag before children are added; each field becomes an element only
        // when non-null, always in the order topic, destinationSessionId, payload. Example: topic
        // "offer" and payload "p" give <topic>offer</topic><payload>p</payload> inside query.
        xml.rightAngleBracket();
        if (topic != null) {
            xml.element("topic", topic);
        }
        if (destinationSessionId != null) {
            xml.element("destinationSessionId", destinationSessionId);
        }
        if (payload != null) {
            xml.element("payload", payload);
        }
        return xml;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getDestinationSessionId() {
        return destinationSessionId;
    }

    public void setDestinationSessionId(String destinationSessionId) {
        this.destinationSessionId = destinationSessionId;
    }

    public static class Provider extends VegaStanzasProvider<WebClientStanza> {

        public Provider() {
            super(WebClientStanza.class);
        }

        @Override
        protected WebClientStanza createInstance() throws InstantiationException, IllegalAccessException {
            // Builds the stanza through the no-arg constructor, so the element name and namespace
            // match those used when sending.
            return new WebClientStanza();
        }
    }
}
