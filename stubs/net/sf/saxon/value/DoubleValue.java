// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;

public class DoubleValue extends NumericValue {

    private final double value;

    public DoubleValue(double value) {
        this.value = value;
        typeLabel = BuiltInAtomicType.DOUBLE;
    }

    public double getDoubleValue() {
        return value;
    }

    public boolean isNaN() {
        return Double.isNaN(value);
    }

    public String getStringValue() {
        return doubleToString(value);
    }

    public static String doubleToString(double d) {
        return toString(d, Double.toString(d));
    }

    static String toString(double d, String java) {
        if (Double.isNaN(d)) {
            return "NaN";
        } else if (Double.isInfinite(d)) {
            return d > 0 ? "INF" : "-INF";
        } else if (d == 0) {
            return 1 / d < 0 ? "-0" : "0";
        } else if (Math.abs(d) >= 1e-6 && Math.abs(d) < 1e6) {
            return new BigDecimal(java).stripTrailingZeros().toPlainString();
        }
        return java;
    }
}
