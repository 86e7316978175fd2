// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;

public final class Untyped extends BuiltInType implements ComplexType {

    private static final Untyped INSTANCE = new Untyped();

    private Untyped() {
        super(630, "untyped");
    }

    public static Untyped getInstance() {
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
        return AnyType.getInstance();
    }

    public Function getComponentAsFunction() {
        throw new UnsupportedOperationException("component function of " + getDisplayName());
    }
}
