package com.welromex.ee.schema.sdoc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;

/**
 * An element of a schema document (or of a schema-component-model document) as read by
 * SchemaReader: its name, attributes, children, in-scope namespaces and location. The root
 * element also stands for the document read, as a Source.
 */
public class SchemaElement implements Location, NamespaceResolver, Source {

    private final SchemaElement parent;
    private final String uri;
    private final String localName;
    /**
     * Keeps attributes in the order they were set.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * Only the declarations made on this element; inherited ones are found through the parent
     * chain.
     */
    private final Map<String, String> namespaces = new HashMap<String, String>();
    private final List<SchemaElement> children = new ArrayList<SchemaElement>();
    private String systemId;
    private final int lineNumber;
    private final int columnNumber;

    /**
     * Create an element and add it to its parent (null for the root)
     */
    public SchemaElement(SchemaElement parent, String uri, String localName, String systemId, int line, int column) {
        this.parent = parent;
        this.uri = uri;
        this.localName = localName;
        this.systemId = systemId;
        this.lineNumber = line;
        this.columnNumber = column;
        // Children are constructed in document order, which keeps the parent's child list in
        // document order.
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /**
     * Get the namespace URI of the element name
     */
    public String getURI() {
        return uri;
    }

    /**
     * Get the local part of the element name
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Get the parent element, or null for the root
     */
    public SchemaElement getParent() {
        return parent;
    }

    /**
     * Get the child elements, in document order
     */
    public List<SchemaElement> getChildren() {
        // The live list, not a copy.
        return children;
    }

    /**
     * Set an attribute, named by its local name if it has no namespace, otherwise {uri}local
     */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Get an attribute (named as for setAttribute), or null
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Record a namespace declared on this element
     */
    public void declareNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        // The xml prefix is always bound, whether or not it is declared.
        if (prefix.equals("xml")) {
            return NamespaceConstant.XML;
        }
        // Without useDefault, an unprefixed name is in no namespace.
        if (prefix.isEmpty() && !useDefault) {
            return "";
        }
        // The nearest declaration wins, searching from this element up to the root.
        for (SchemaElement e = this; e != null; e = e.parent) {
            String u = e.namespaces.get(prefix);
            if (u != null) {
                // A non-empty prefix bound to the empty URI is undeclared, so it resolves to null.
                // For the default namespace, the same binding means no namespace.
                return u.isEmpty() && !prefix.isEmpty() ? null : u;
            }
        }
        // An undeclared default namespace means no namespace; an undeclared prefix is unbound.
        return prefix.isEmpty() ? "" : null;
    }

    public Iterator<String> iteratePrefixes() {
        // A prefix declared at several levels is listed once.
        Set<String> prefixes = new HashSet<String>();
        for (SchemaElement e = this; e != null; e = e.parent) {
            prefixes.addAll(e.namespaces.keySet());
        }
        prefixes.add("xml");
        return prefixes.iterator();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}
