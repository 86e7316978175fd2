// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

public abstract class BuiltInType {

    private static final HashMap<Integer, SchemaType> byFingerprint = new HashMap<Integer, SchemaType>();
    private static final HashMap<String, SchemaType> byLocalName = new HashMap<String, SchemaType>();

    static {
        Object[] loaded = {AnyType.getInstance(), AnySimpleType.getInstance(), BuiltInAtomicType.ANY_ATOMIC};
    }

    final int fingerprint;
    final String localName;

    BuiltInType(int fingerprint, String localName) {
        this.fingerprint = fingerprint;
        this.localName = localName;
    }

    static void register(SchemaType type) {
        byFingerprint.put(type.getFingerprint(), type);
        byLocalName.put(type.getName(), type);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public String getName() {
        return localName;
    }

    public String getDisplayName() {
        return "xs:" + localName;
    }

    public String getDescription() {
        return getDisplayName();
    }

    public boolean isAtomicType() {
        return false;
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

    public static SchemaType getSchemaType(int fingerprint) {
        return byFingerprint.get(fingerprint);
    }

    public static SchemaType getSchemaTypeByLocalName(String localName) {
        return byLocalName.get(localName);
    }

    static Function componentFunction(SchemaType type, String className, String variety) {
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                switch (arguments[0].head().getStringValue()) {
                    case "class":
                        return new StringValue(className);
                    case "name":
                        return new StringValue(type.getName());
                    case "target namespace":
                        return new AnyURIValue(NamespaceConstant.SCHEMA);
                    case "variety":
                        return variety == null ? EmptySequence.getInstance() : new StringValue(variety);
                    case "base type definition":
                        return type.getBaseType() == null ? EmptySequence.getInstance()
                                : type.getBaseType().getComponentAsFunction();
                    default:
                        return EmptySequence.getInstance();
                }
            }
        }, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
