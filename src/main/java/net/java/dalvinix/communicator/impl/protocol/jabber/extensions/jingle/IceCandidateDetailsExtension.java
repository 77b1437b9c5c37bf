/*
 * Models one ICE candidate as an XMPP extension element named ice-candidate, with name and index
 * attributes and an sdp child element. The namespace carries the meaning: isAdd is true for
 * NAMESPACE or ENCRYPTED_NAMESPACE, and isRemove is true for REMOVED_NAMESPACE.
 * XmlStringBuilder(this) writes the current namespace when the element is serialized. The Provider
 * reads only the attributes and the sdp text, then stamps each parsed instance with the namespace
 * it was built with.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IceCandidateDetailsExtension implements ExtensionElement
{
  

    public final static String ELEMENT_NAME = "ice-candidate";

    @Deprecated
    public final static String NAMESPACE = "urn:xmpp:jingle:apps:vega:ice-candidate";

    public final static String REMOVED_NAMESPACE = "urn:xmpp:jingle:apps:vega:ice-candidate:removed";

    public final static String ENCRYPTED_NAMESPACE = "urn:xmpp:jingle:apps:vega:ice-candidate:0";

    public String sdp;

    public String name;

    public int index;

    /**
     * Defaults to NAMESPACE, so a no-argument instance counts as an add until setNamespace changes
     * it.
     */
    private String namespace = NAMESPACE;

    public IceCandidateDetailsExtension() {}
    public IceCandidateDetailsExtension(String sdp, String name, int index, String namespace)
     {
	 
	 this.sdp = sdp;
	 this.name = name;
	 this.index = index;
	 this.namespace = namespace;
    }

    // Returns NAMESPACE by default unless overridden
    public String getNamespace()
     {
	 return this.namespace;
     }

    public void setNamespace(String namespace)
     {
	 this.namespace = namespace;
     }
  

    @Override
    public CharSequence toXML(String enclosingNamespace)
     
  {

	 
	 XmlStringBuilder buf = new XmlStringBuilder(this);
	 buf.attribute("name", name);
	 // The index is written as a decimal number, which the Provider reads back with
	 // Integer.parseInt.
	 buf.attribute("index", index);
	 buf.rightAngleBracket();
	 buf.element("sdp", sdp);
	 buf.closeElement(ELEMENT_NAME);
	 
	 return buf;
	
	}

    public String getSdp() {
    		return sdp;
    	}

    public void setSdp(String sdp) {
	this.sdp = sdp;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public int getIndex() {
	return index;
    }

    public void setIndex(int index) {
	this.index = index;
    }

    /**
     * A null or unrecognised namespace makes both isAdd and isRemove false.
     */
    public boolean isAdd() { return NAMESPACE.equals(namespace) || ENCRYPTED_NAMESPACE.equals(namespace); }

    public boolean isRemove() { return REMOVED_NAMESPACE.equals(namespace); }

    @Override
    public String getElementName() {
	return ELEMENT_NAME;
    }

    // Provider to parse the ice-candidate packet extension
    
    public static class Provider extends ExtensionElementProvider<IceCandidateDetailsExtension> {
	
	private String namespace = NAMESPACE;
	
	public Provider(String namespace) {
	    this.namespace = namespace;
	}
	
	@Override
	public IceCandidateDetailsExtension parse(XmlPullParser parser, int depth)
				throws XmlPullParserException, IOException, SmackException {
	    IceCandidateDetailsExtension cand = new IceCandidateDetailsExtension();
	    
	    // Attributes other than name and index are ignored, and a missing index leaves it at 0. A
	    // non-numeric index throws NumberFormatException.
	    for (int i = 0; i < parser.getAttributeCount(); i++) {
		String attribute = parser.getAttributeName(i);
		
		if (attribute.equals("name")) cand.setName(parser.getAttributeValue(i));
		else if (attribute.equals("index")) cand.setIndex(Integer.parseInt(parser.getAttributeValue(i)));
	    }
	    // nextTag moves onto the first child, which is expected to be sdp, and nextText reads its
	    // text. forwardToEndTagOfDepth then leaves the parser at this element's end depth, so the
	    // caller resumes after it.
	    parser.nextTag();
	    cand.setSdp(parser.nextText());
	    // The namespace comes from the provider, not from the XML, so which provider parsed the
	    // element decides whether it is an add or a remove.
	    cand.setNamespace(namespace);
	    ParserUtils.forwardToEndTagOfDepth(parser, depth);
	    return cand;
	}
	    
    }
}
