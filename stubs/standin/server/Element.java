// Stands in for the app's own XMPP server (not available): a small XML element tree for the
// stanzas it reads and writes, parsed from an XmlPullParser and written back as XML text.
package standin.server;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Element {
    static final String CLIENT = "jabber:client";

    final String name;
    /** Namespace; null means "the parent's". */
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    /** Child elements (Element) and text (String), in document order. */
    final List<Object> content = new ArrayList<>();

    Element(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    Element(String name) {
        this(name, null);
    }

    /** Reads the element the parser stands on (a START_TAG) up to its END_TAG. */
    static Element parse(XmlPullParser p) throws Exception {
        Element el = new Element(p.getName(), p.getNamespace());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String ans = p.getAttributeNamespace(i);
            if (ans == null || ans.isEmpty()) {
                el.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            } else if ("http://www.w3.org/XML/1998/namespace".equals(ans)) {
                el.attrs.put("xml:" + p.getAttributeName(i), p.getAttributeValue(i));
            }
        }
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                el.content.add(parse(p));
            } else if (ev == XmlPullParser.TEXT) {
                el.content.add(p.getText());
            } else if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
                return el;
            }
        }
    }

    String attr(String n) {
        return attrs.get(n);
    }

    /** Sets (or, for null, removes) an attribute. */
    Element attr(String n, String v) {
        if (v == null) {
            attrs.remove(n);
        } else {
            attrs.put(n, v);
        }
        return this;
    }

    Element add(Element child) {
        if (child != null) {
            content.add(child);
        }
        return this;
    }

    /** Adds &lt;n&gt;text&lt;/n&gt; (nothing for a null text). */
    Element add(String n, String text) {
        return text == null ? this : add(new Element(n).text(text));
    }

    Element text(String t) {
        if (t != null) {
            content.add(t);
        }
        return this;
    }

    List<Element> children() {
        List<Element> list = new ArrayList<>();
        for (Object o : content) {
            if (o instanceof Element) {
                list.add((Element) o);
            }
        }
        return list;
    }

    List<Element> children(String n) {
        List<Element> list = new ArrayList<>();
        for (Element c : children()) {
            if (c.name.equals(n)) {
                list.add(c);
            }
        }
        return list;
    }

    Element child(String n) {
        for (Element c : children()) {
            if (c.name.equals(n)) {
                return c;
            }
        }
        return null;
    }

    Element child(String n, String namespace) {
        for (Element c : children()) {
            if (c.name.equals(n) && namespace.equals(c.ns)) {
                return c;
            }
        }
        return null;
    }

    Element first() {
        List<Element> list = children();
        return list.isEmpty() ? null : list.get(0);
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object o : content) {
            if (o instanceof String) {
                sb.append((String) o);
            }
        }
        return sb.toString();
    }

    /** Trimmed text of the first child named n, or null. */
    String childText(String n) {
        Element c = child(n);
        return c == null ? null : c.text().trim();
    }

    Element copy() {
        Element c = new Element(name, ns);
        c.attrs.putAll(attrs);
        for (Object o : content) {
            c.content.add(o instanceof Element ? ((Element) o).copy() : o);
        }
        return c;
    }

    /** The element as a top-level stanza of a jabber:client stream. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, CLIENT);
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        String myNs = ns == null ? parentNs : ns;
        sb.append('<').append(name);
        if (!myNs.equals(parentNs)) {
            sb.append(" xmlns='").append(esc(myNs)).append('\'');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            if (!a.getKey().equals("xmlns")) {
                sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
            }
        }
        if (content.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object o : content) {
            if (o instanceof Element) {
                ((Element) o).write(sb, myNs);
            } else {
                sb.append(esc((String) o));
            }
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
