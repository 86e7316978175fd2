package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;

/**
 * The test schema-attribute(N): matches an attribute named N whose type annotation derives from
 * the type of the global declaration of N
 */
public class SchemaAttributeTest extends net.sf.saxon.pattern.NodeTest {

    private final AttributeDecl declaration;

    /** Create the test for an attribute declaration */
    public SchemaAttributeTest(AttributeDecl declaration) {
        this.declaration = declaration;
    }

    public SchemaType getContentType() {
        try {
            return declaration.getSimpleType();
        } catch (MissingComponentException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean matchesNode(NodeInfo node) {
        throw new UnsupportedOperationException("schema-attribute() on nodes");
    }
}
