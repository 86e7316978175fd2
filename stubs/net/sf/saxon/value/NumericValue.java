// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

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
}
