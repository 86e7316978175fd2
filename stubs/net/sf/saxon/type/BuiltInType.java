// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;

import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

public abstract class BuiltInType {

    private static final HashMap<Integer, SchemaType> byFingerprint = new HashMap<>();
    private static final HashMap<String, SchemaType> byLocalName = new HashMap<>();

    static {
        Object[] loaded = {AnyType.getInstance(), AnySimpleType.getInstance(), BuiltInAtomicType.ANY_ATOMIC};
    }

    static void register(int fingerprint, String localName, SchemaType type) {
        byFingerprint.put(fingerprint, type);
        byLocalName.put(localName, type);
    }

    public static SchemaType getSchemaType(int fingerprint) {
        return byFingerprint.get(fingerprint);
    }

    public static SchemaType getSchemaTypeByLocalName(String localName) {
        return byLocalName.get(localName);
    }

    static Function componentFunction(SchemaType type, String className, String variety) {
        return new CallableFunction(1, (context, arguments) -> {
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
                    return type.getBaseType() == null ? EmptySequence.getInstance() : type.getBaseType().getComponentAsFunction();
                default:
                    return EmptySequence.getInstance();
            }
        }, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
