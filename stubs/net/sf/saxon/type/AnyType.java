// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;

public final class AnyType extends BuiltInType implements ComplexType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
        super(572, "anyType");
        register(this);
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isComplexType() {
        return true;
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

    public Function getComponentAsFunction() {
        return BuiltInType.componentFunction(this, "Complex Type Definition", "mixed");
    }
}
