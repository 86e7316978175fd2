package com.welromex.ee.schema;

import java.math.BigDecimal;

import net.sf.saxon.value.AtomicValue;

/**
 * The totalDigits facet: the number of significant digits of a decimal value must not exceed the facet value
 */
public class TotalDigitsFacet extends Facet {

    private final int digits;

    public TotalDigitsFacet(String lexicalValue) {
        super(lexicalValue);
        // Surrounding whitespace is allowed; a non-integer value throws NumberFormatException.
        digits = Integer.parseInt(lexicalValue.trim());
    }

    public String getName() {
        return "totalDigits";
    }

    public boolean testAtomicValue(AtomicValue value) {
        // Trailing zeros are stripped so they do not count: "120.50" becomes 1.205E+2 with
        // precision 4; "1200" becomes 1.2E+3, precision 2 and scale -2, which counts as 2 - (-2) =
        // 4 digits.
        BigDecimal d = new BigDecimal(value.getStringValue()).stripTrailingZeros();
        return (d.scale() < 0 ? d.precision() - d.scale() : d.precision()) <= digits;
    }
}
