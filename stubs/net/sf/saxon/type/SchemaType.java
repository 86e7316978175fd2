// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public interface SchemaType extends SchemaComponent {

    int getFingerprint();

    String getName();

    String getDisplayName();

    String getDescription();

    boolean isSimpleType();

    boolean isComplexType();

    boolean isAtomicType();

    SchemaType getBaseType();

    boolean isSameType(SchemaType other);

    boolean isIdType() throws MissingComponentException;

    boolean isIdRefType() throws MissingComponentException;

    default void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(this);
    }
}
