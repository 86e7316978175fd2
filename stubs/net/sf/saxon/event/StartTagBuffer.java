// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class StartTagBuffer extends ProxyReceiver implements NamespaceResolver {

    private NodeName elementName;
    private SchemaType elementType;
    private Location elementLocation;
    private int elementProperties;
    private final List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
    private final List<NamespaceBinding> namespaces = new ArrayList<NamespaceBinding>();
    private final List<Integer> namespaceMarks = new ArrayList<Integer>();

    public StartTagBuffer(Receiver next) {
        super(next);
    }

    public void setUnderlyingReceiver(Receiver receiver) {
        // Unlike Saxon's ProxyReceiver, this stub does not pass its pipeline configuration to the
        // new receiver.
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
        attributes.add(new AttributeInfo(attName, typeCode, value, location, properties));
    }

    public void startContent() throws XPathException {
        nextReceiver.startElement(elementName, elementType, elementLocation, elementProperties);
        for (int i = namespaceMarks.get(namespaceMarks.size() - 1); i < namespaces.size(); i++) {
            nextReceiver.namespace(namespaces.get(i), 0);
        }
        for (AttributeInfo a : attributes) {
            nextReceiver.attribute(a.getNodeName(), a.getType(), a.getValue(), a.getLocation(), a.getProperties());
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
        for (AttributeInfo a : attributes) {
            if (a.getNodeName().getURI().equals(uri) && a.getNodeName().getLocalPart().equals(local)) {
                return a.getValue();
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
        Set<String> prefixes = new LinkedHashSet<String>();
        prefixes.add("xml");
        for (NamespaceBinding b : namespaces) {
            prefixes.add(b.getPrefix());
        }
        return prefixes.iterator();
    }
}
