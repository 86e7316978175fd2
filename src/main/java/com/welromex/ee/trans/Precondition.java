package com.welromex.ee.trans;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * A cheap test on a characteristic of the context node that must hold before a rule's pattern can match. The value
 * of each characteristic is computed once per node, in its slot, and read by every precondition on it.
 */
public abstract class Precondition {

    private final Characteristic<?> characteristic;

    Precondition(Characteristic<?> characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * Test the precondition for the context node; values holds, by slot, the characteristic values already
     * computed for that node.
     */
    public boolean isSatisfied(XPathContext context, Object[] values) throws XPathException {
        // The values array is per node, and a null entry means not yet computed. Each
        // characteristic is therefore evaluated at most once per node, unless it evaluates to
        // null, in which case it is recomputed on every test.
        int slot = characteristic.getSlotNumber();
        if (values[slot] == null) {
            values[slot] = characteristic.evaluate(context);
        }
        return holds(values[slot]);
    }

    abstract boolean holds(Object value);

    /**
     * This is equal only to a precondition of the same class on an equal characteristic. A
     * subclass with more state must compare that state too, as the ones below do.
     */
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && ((Precondition) other).characteristic.equals(characteristic);
    }

    public int hashCode() {
        return characteristic.hashCode();
    }

    /**
     * Holds when the characteristic is true.
     */
    public static class BooleanPrecondition extends Precondition {

        /**
         * Create the precondition on a boolean characteristic.
         */
        public BooleanPrecondition(Characteristic<Boolean> characteristic) {
            super(characteristic);
        }

        boolean holds(Object value) {
            // The characteristic must give a non-null Boolean, since a null would throw on
            // unboxing.
            return (Boolean) value;
        }
    }

    /**
     * Holds when the collation keys of the operand's values include a given key.
     */
    public static class StringHashPrecondition extends Precondition {

        private final AtomicMatchKey key;

        /**
         * Create the precondition that the operand has a value whose key, under the collator, is the key given.
         */
        public StringHashPrecondition(GeneralComparisonOperand operand, AtomicMatchKey key, StringCollator collator) {
            super(operand);
            this.key = key;
        }

        boolean holds(Object value) {
            // The characteristic's value is the set of keys of the operand's values, so the test
            // is a single hash lookup.
            return ((Set<?>) value).contains(key);
        }

        public boolean equals(Object other) {
            return super.equals(other) && ((StringHashPrecondition) other).key.equals(key);
        }

        public int hashCode() {
            // Combining with the key's hash keeps the hashes of equal preconditions equal.
            return super.hashCode() ^ key.hashCode();
        }
    }

    /**
     * Holds when the operand's numeric value equals a given integer.
     */
    public static class NumericComparisonPrecondition extends Precondition {

        private final long value;

        /**
         * Create the precondition that the operand equals the value.
         */
        public NumericComparisonPrecondition(NumericComparisonOperand operand, long value) {
            super(operand);
            this.value = value;
        }

        boolean holds(Object operand) {
            // The Double is unboxed and the long widened, so the comparison is numeric. For
            // example, 3.0 holds for value 3, and NaN never holds.
            return (Double) operand == value;
        }

        public boolean equals(Object other) {
            return super.equals(other) && ((NumericComparisonPrecondition) other).value == value;
        }

        public int hashCode() {
            return super.hashCode() ^ Long.hashCode(value);
        }
    }
}
