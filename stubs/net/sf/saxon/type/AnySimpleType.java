// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

public final class AnySimpleType extends BuiltInType implements SimpleType {

    private static final AnySimpleType INSTANCE = new AnySimpleType();

    private AnySimpleType() {
        super(573, "anySimpleType");
        register(this);
    }

    public static AnySimpleType getInstance() {
        return INSTANCE;
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isComplexType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public SchemaType getBaseType() {
        return AnyType.getInstance();
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    public int getWhitespaceAction() {
        return Whitespace.PRESERVE;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        return null;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        return new UntypedAtomicValue(value);
    }

    public Function getComponentAsFunction() {
        return BuiltInType.componentFunction(this, "Simple Type Definition", null);
    }
}
