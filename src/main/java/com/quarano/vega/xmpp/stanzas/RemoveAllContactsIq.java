/*
 * An IQ of type set with an empty query element in the vega:iq:contacts:remove-all namespace; the
 * builder only closes the start tag, so no child elements are sent.
 */
package com.quarano.vega.xmpp.stanzas;

import android.support.annotation.Keep;

import org.jivesoftware.smack.packet.IQ;

@Keep
public class RemoveAllContactsIq extends IQ {

    public static final String NAMESPACE = "vega:iq:contacts:remove-all";

    public RemoveAllContactsIq() {
        super("query", NAMESPACE);
        this.setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
