// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends IntegerValue implements Comparable<Int64Value> {

    public static final Int64Value ZERO = new Int64Value(0);
    public static final Int64Value PLUS_ONE = new Int64Value(1);

    private final long value;

    public Int64Value(long value) {
        this.value = value;
        typeLabel = BuiltInAtomicType.INTEGER;
    }

    public static Int64Value makeIntegerValue(long value) {
        return new Int64Value(value);
    }

    public long longValue() {
        return value;
    }

    public double getDoubleValue() {
        return value;
    }

    public int compareTo(long other) {
        return Long.compare(value, other);
    }

    public String getStringValue() {
        return Long.toString(value);
    }

    public int compareTo(Int64Value other) {
        return compareTo(other.value);
    }

    protected BigDecimal exactValue() {
        return BigDecimal.valueOf(value);
    }
}
