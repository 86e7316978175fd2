package com.welromex.ee.schema;

import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

/**
 * The namespace constraint of xs:any or xs:anyAttribute, with its processContents ("strict", "lax"
 * or "skip"): the namespaces listed ("" for no namespace) are allowed, or with ##other excluded;
 * null allows any namespace.
 */
public class Wildcard {

    /**
     * Null means any namespace is allowed.
     */
    private final Set<String> namespaces;
    private final boolean excluded;
    private final String processContents;

    /**
     * Create a wildcard: namespaces null for ##any, excluded true if the namespaces listed are not allowed
     */
    public Wildcard(Set<String> namespaces, boolean excluded, String processContents) {
        this.namespaces = namespaces;
        this.excluded = excluded;
        this.processContents = processContents;
    }

    /**
     * Get the processContents: "strict", "lax" or "skip"
     */
    public String getProcessContents() {
        return processContents;
    }

    /**
     * Test whether an element (isElement) or attribute name matches; the configuration and containing type
     * are for XSD 1.1 name constraints, not read
     */
    public boolean matches(NodeName name, boolean isElement, Configuration config, UserComplexType container) {
        return reasonForNonMatch(name, isElement, config, container) == null;
    }

    /**
     * Say why a name does not match (arguments as for matches), or null if it matches
     */
    public String reasonForNonMatch(NodeName name, boolean isElement, Configuration config, UserComplexType container) {
        String uri = name.getURI();
        // A name matches when the set is null, when its namespace is listed and not excluded, or
        // when it is unlisted and excluded. For example, excluded with the target namespace and ""
        // listed rejects unqualified names. isElement, config and container are not read.
        return namespaces == null || namespaces.contains(uri) != excluded ? null
                : "The wildcard does not allow " + (uri.isEmpty() ? "no namespace" : "namespace " + uri);
    }

    /**
     * Write the wildcard to the serializer
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("wildcard");
        serializer.emitAttribute("processContents", processContents);
        // The constraint is any for a null set, not when excluded, else enumeration. Namespaces
        // are joined with spaces in the set's iteration order.
        serializer.emitAttribute("constraint", namespaces == null ? "any" : excluded ? "not" : "enumeration");
        if (namespaces != null) {
            serializer.emitAttribute("namespaces", String.join(" ", namespaces));
        }
        serializer.endElement();
    }
}
