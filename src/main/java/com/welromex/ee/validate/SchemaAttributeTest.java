package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.UserSimpleType;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * The test schema-attribute(N): matches an attribute named N whose type annotation derives from
 * the type of the global declaration of N
 */
public class SchemaAttributeTest extends NodeTest {

    private final AttributeDecl declaration;

    /**
     * Create the test for an attribute declaration
     */
    public SchemaAttributeTest(AttributeDecl declaration) {
        this.declaration = declaration;
    }

    /**
     * Get the simple type of the attribute declaration
     */
    public SchemaType getContentType() {
        try {
            // matchesNode cannot throw a checked exception, so a missing component is rethrown
            // unchecked.
            return declaration.getSimpleType();
        } catch (MissingComponentException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Match an attribute node of the declared name whose type annotation is, or derives from, the declared type
     */
    public boolean matchesNode(NodeInfo node) {
        StructuredQName name = declaration.getComponentName();
        // The name is compared by local part and namespace URI. The derivation check returns null
        // when the node's type is acceptable.
        return node.getNodeKind() == Type.ATTRIBUTE && name.getLocalPart().equals(node.getLocalPart())
                && name.getURI().equals(node.getURI()) && node.getSchemaType() instanceof SimpleType
                && UserSimpleType.isTypeDerivationOK((SimpleType) node.getSchemaType(), getContentType(), 0) == null;
    }
}
