package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * The operand of a comparison with an integer in a pattern's predicate, such as the "@n" of item[@n = 3], as a
 * number.
 */
public class NumericComparisonOperand extends Characteristic<Double> {

    private final Expression operand;

    /**
     * Create the characteristic for an operand.
     */
    public NumericComparisonOperand(Expression operand) {
        this.operand = operand;
    }

    /**
     * Evaluate the operand for the context item as a double: NaN when it is empty, an error when it is not a
     * number.
     */
    public Double evaluate(XPathContext c) throws XPathException {
        // An empty operand gives NaN, and NaN is never equal to a number, so such an item fails
        // the comparison.
        Item item = operand.evaluateItem(c);
        if (item == null) {
            return Double.NaN;
        } else if (item instanceof NumericValue) {
            return ((NumericValue) item).getDoubleValue();
        }
        try {
            // The string value is trimmed before parsing, so " 3 " gives 3.0.
            return Double.parseDouble(item.getStringValue().trim());
        } catch (NumberFormatException e) {
            // FORG0001 is the XPath error code for a value that cannot be cast.
            throw new XPathException("Cannot convert '" + item.getStringValue() + "' to a number", "FORG0001");
        }
    }

    public boolean equals(Object other) {
        return other instanceof NumericComparisonOperand && ((NumericComparisonOperand) other).operand.equals(operand);
    }

    /**
     * The hash matches equals, which compares only the operand.
     */
    public int hashCode() {
        return operand.hashCode();
    }
}
