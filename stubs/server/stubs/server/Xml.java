// Stand-in for the app's servers, run on this machine: a small XML element tree for the XMPP stand-in,
// read from a StAX stream and written back as text.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class Xml {
    public final String name;
    public final String ns;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Object> kids = new ArrayList<>();

    public Xml(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    public String attr(String k) {
        return attrs.get(k);
    }

    public Xml attr(String k, String v) {
        if (v == null) attrs.remove(k);
        else attrs.put(k, v);
        return this;
    }

    /** First child element with this name (any name when null) and namespace (any when null). */
    public Xml child(String name, String ns) {
        for (Object o : kids)
            if (o instanceof Xml) {
                Xml x = (Xml) o;
                if ((name == null || x.name.equals(name)) && (ns == null || ns.equals(x.ns))) return x;
            }
        return null;
    }

    public List<Xml> children() {
        List<Xml> l = new ArrayList<>();
        for (Object o : kids) if (o instanceof Xml) l.add((Xml) o);
        return l;
    }

    public String text() {
        StringBuilder b = new StringBuilder();
        for (Object o : kids) if (o instanceof String) b.append(o);
        return b.toString();
    }

    public Xml add(Object kid) {
        kids.add(kid);
        return this;
    }

    /** Adds a new child element in the given namespace (the parent's when null) and returns it. */
    public Xml el(String name, String ns) {
        Xml x = new Xml(name, ns == null ? this.ns : ns);
        kids.add(x);
        return x;
    }

    public Xml copy() {
        Xml x = new Xml(name, ns);
        x.attrs.putAll(attrs);
        for (Object o : kids) x.kids.add(o instanceof Xml ? ((Xml) o).copy() : o);
        return x;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b, "jabber:client");
        return b.toString();
    }

    void write(StringBuilder b, String parentNs) {
        b.append('<').append(name);
        if (ns != null && !ns.equals(parentNs)) b.append(" xmlns='").append(esc(ns)).append('\'');
        for (Map.Entry<String, String> a : attrs.entrySet())
            b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        if (kids.isEmpty()) {
            b.append("/>");
            return;
        }
        b.append('>');
        for (Object o : kids) {
            if (o instanceof Xml) ((Xml) o).write(b, ns);
            else b.append(esc((String) o));
        }
        b.append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Reads the element the reader stands on (START_ELEMENT) up to and including its end tag. */
    static Xml read(XMLStreamReader r) throws XMLStreamException {
        String uri = r.getNamespaceURI();
        Xml x = new Xml(r.getLocalName(), uri == null ? "" : uri);
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String p = r.getAttributePrefix(i);
            x.attrs.put(("xml".equals(p) ? "xml:" : "") + r.getAttributeLocalName(i), r.getAttributeValue(i));
        }
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) x.kids.add(read(r));
            else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) x.kids.add(r.getText());
            else if (ev == XMLStreamConstants.END_ELEMENT) return x;
        }
    }
}
