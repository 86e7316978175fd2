// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class StartTagBuffer extends ProxyReceiver implements NamespaceResolver {

    private record Attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
    }

    private NodeName elementName;
    private SchemaType elementType;
    private Location elementLocation;
    private int elementProperties;
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<NamespaceBinding> namespaces = new ArrayList<>();
    private final List<Integer> namespaceMarks = new ArrayList<>();

    public StartTagBuffer(Receiver next) {
        super(next);
    }

    public void setUnderlyingReceiver(Receiver receiver) {
        nextReceiver = receiver;
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
        elementName = elemName;
        elementType = typeCode;
        elementLocation = location;
        elementProperties = properties;
        namespaceMarks.add(namespaces.size());
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        namespaces.add(namespaceBinding);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        attributes.add(new Attribute(attName, typeCode, value, location, properties));
    }

    public void startContent() throws XPathException {
        nextReceiver.startElement(elementName, elementType, elementLocation, elementProperties);
        for (int i = namespaceMarks.get(namespaceMarks.size() - 1); i < namespaces.size(); i++) {
            nextReceiver.namespace(namespaces.get(i), 0);
        }
        for (Attribute a : attributes) {
            nextReceiver.attribute(a.name(), a.type(), a.value(), a.location(), a.properties());
        }
        nextReceiver.startContent();
        attributes.clear();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
        int mark = namespaceMarks.remove(namespaceMarks.size() - 1);
        namespaces.subList(mark, namespaces.size()).clear();
    }

    public String getAttribute(String uri, String local) {
        for (Attribute a : attributes) {
            if (a.name().getURI().equals(uri) && a.name().getLocalPart().equals(local)) {
                return a.value().toString();
            }
        }
        return null;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return NamespaceConstant.XML;
        }
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            if (namespaces.get(i).getPrefix().equals(prefix)) {
                String uri = namespaces.get(i).getURI();
                return prefix.isEmpty() && !useDefault ? "" : uri.isEmpty() && !prefix.isEmpty() ? null : uri;
            }
        }
        return prefix.isEmpty() ? "" : null;
    }

    public Iterator<String> iteratePrefixes() {
        Set<String> prefixes = new LinkedHashSet<>();
        prefixes.add("xml");
        for (NamespaceBinding b : namespaces) {
            prefixes.add(b.getPrefix());
        }
        return prefixes.iterator();
    }
}
