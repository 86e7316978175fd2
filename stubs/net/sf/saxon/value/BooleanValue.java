// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class BooleanValue extends AtomicValue implements Comparable<BooleanValue> {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
        typeLabel = BuiltInAtomicType.BOOLEAN;
    }

    public static BooleanValue get(boolean value) {
        return value ? TRUE : FALSE;
    }

    public String getStringValue() {
        return value ? "true" : "false";
    }

    public boolean effectiveBooleanValue() {
        return value;
    }

    public int compareTo(BooleanValue other) {
        return Boolean.compare(value, other.value);
    }
}
