// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;

public final class BuiltInAtomicType implements ItemType {

    private static final HashMap<String, BuiltInAtomicType> byLocalName = new HashMap<>();

    public static final BuiltInAtomicType STRING = new BuiltInAtomicType("string");
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType("boolean");
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType("integer");
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType("dateTime");
    public static final BuiltInAtomicType DATE_TIME_STAMP = new BuiltInAtomicType("dateTimeStamp");
    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType("untypedAtomic");

    private final String localName;

    private BuiltInAtomicType(String localName) {
        this.localName = localName;
        byLocalName.put(localName, this);
    }

    public static BuiltInAtomicType getSchemaTypeByLocalName(String localName) {
        return byLocalName.get(localName);
    }

    public String toString() {
        return "xs:" + localName;
    }
}
