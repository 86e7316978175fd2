package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaModelSerializer;

import javax.xml.transform.Source;

/**
 * A schema document that has been read: a source schema document (xs:schema), or a compiled
 * schema-component-model document
 */
public class SchemaDocument {

    private final SchemaElement root;

    /**
     * Create a schema document from its root element
     */
    public SchemaDocument(SchemaElement root) {
        this.root = root;
    }

    /**
     * Get the root element of the document
     */
    public SchemaElement getRoot() {
        return root;
    }

    /**
     * Ask whether this is a compiled (schema-component-model) document rather than an xs:schema
     */
    public boolean isCompiledSchemaDocument() {
        // Decided by the namespace of the root element alone.
        return root.getURI().equals(SchemaModelSerializer.NAMESPACE);
    }

    /**
     * Get the document as a Source from which it can be read again
     */
    public Source getDocument() {
        // The root element is itself a Source, and SchemaReader.read takes it back directly
        // without parsing.
        return root;
    }

    /**
     * Get the target namespace of the document ("" for none)
     */
    public String getTargetNamespace() {
        String ns = root.getAttribute("targetNamespace");
        // An absent targetNamespace attribute means no namespace, given as the empty string.
        return ns == null ? "" : ns;
    }
}
