// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.math.BigDecimal;

public abstract class NumericValue extends AtomicValue {

    public abstract double getDoubleValue();

    public float getFloatValue() {
        return (float) getDoubleValue();
    }

    public boolean effectiveBooleanValue() {
        double d = getDoubleValue();
        return d != 0 && !Double.isNaN(d);
    }

    public long longValue() {
        return (long) getDoubleValue();
    }

    protected BigDecimal exactValue() {
        return null;
    }

    public boolean equals(Object other) {
        if (!(other instanceof NumericValue)) {
            return false;
        }
        BigDecimal a = exactValue();
        BigDecimal b = ((NumericValue) other).exactValue();
        return a != null && b != null ? a.compareTo(b) == 0 : getDoubleValue() == ((NumericValue) other).getDoubleValue();
    }

    public int hashCode() {
        return Double.hashCode(getDoubleValue() + 0.0);
    }
}
