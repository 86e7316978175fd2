// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;

public final class AnyType implements ComplexType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
        BuiltInType.register(572, "anyType", this);
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return 572;
    }

    public String getName() {
        return "anyType";
    }

    public String getDisplayName() {
        return "xs:anyType";
    }

    public String getDescription() {
        return getDisplayName();
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isComplexType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isSimpleContent() {
        return false;
    }

    public SimpleType getSimpleContentType() {
        return null;
    }

    public SchemaType getBaseType() {
        return null;
    }

    public boolean isSameType(SchemaType other) {
        return other == this;
    }

    public boolean isIdType() {
        return false;
    }

    public boolean isIdRefType() {
        return false;
    }

    public Function getComponentAsFunction() {
        return BuiltInType.componentFunction(this, "Complex Type Definition", "mixed");
    }
}
