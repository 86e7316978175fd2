// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;

public class DecimalValue extends NumericValue {

    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        this.value = value;
        typeLabel = (BuiltInAtomicType) BuiltInType.getSchemaType(515);
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    protected BigDecimal exactValue() {
        return value;
    }

    public String getStringValue() {
        return value.stripTrailingZeros().toPlainString();
    }
}
