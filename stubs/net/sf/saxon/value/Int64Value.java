// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends AtomicValue implements Comparable<Int64Value> {

    private final long value;

    public Int64Value(long value) {
        super(BuiltInAtomicType.INTEGER);
        this.value = value;
    }

    public String getStringValue() {
        return Long.toString(value);
    }

    public boolean effectiveBooleanValue() {
        return value != 0;
    }

    public int compareTo(Int64Value other) {
        return Long.compare(value, other.value);
    }

    public boolean equals(Object other) {
        return other instanceof Int64Value && ((Int64Value) other).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }
}
