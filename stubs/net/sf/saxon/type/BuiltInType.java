// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;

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
}
