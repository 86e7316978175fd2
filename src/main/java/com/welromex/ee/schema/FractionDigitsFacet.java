package com.welromex.ee.schema;

import java.math.BigDecimal;

import net.sf.saxon.value.AtomicValue;

/**
 * The fractionDigits facet: the number of digits after the point of a decimal value must not exceed the facet value
 */
public class FractionDigitsFacet extends Facet {

    private final int digits;

    public FractionDigitsFacet(String lexicalValue) {
        super(lexicalValue);
        // A value that is not an integer throws NumberFormatException when the facet is created.
        digits = Integer.parseInt(lexicalValue.trim());
    }

    public String getName() {
        return "fractionDigits";
    }

    public boolean testAtomicValue(AtomicValue value) {
        // Trailing zeros are not counted: "1.500" has 1 fraction digit. "100" gives a negative
        // scale, which is clamped to 0.
        BigDecimal d = new BigDecimal(value.getStringValue()).stripTrailingZeros();
        return (Math.max(d.scale(), 0)) <= digits;
    }
}
