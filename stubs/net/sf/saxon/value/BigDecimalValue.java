// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;

public class BigDecimalValue extends NumericValue implements Comparable<BigDecimalValue> {

    private final BigDecimal value;

    public BigDecimalValue(BigDecimal value) {
        this.value = value;
        typeLabel = (BuiltInAtomicType) BuiltInType.getSchemaType(515);
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    public String getStringValue() {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    public int compareTo(BigDecimalValue other) {
        return value.compareTo(other.value);
    }

    protected BigDecimal exactValue() {
        return value;
    }
}
