package com.welromex.ee.trans;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The operand of a string comparison in a pattern's predicate, such as the "." of title[. = 'x']: its value is the
 * set of the collation keys of the operand's items.
 */
public class GeneralComparisonOperand extends Characteristic<Set<AtomicMatchKey>> {

    /**
     * The field is protected so that subclasses make their keys with the same collator.
     */
    protected final StringCollator collator;
    private final Expression operand;

    /**
     * Create the characteristic for an operand compared under a collator.
     */
    public GeneralComparisonOperand(StringCollator collator, Expression operand) {
        this.collator = collator;
        this.operand = operand;
    }

    /**
     * Evaluate the operand for the context item and return the collation keys of its items.
     */
    public Set<AtomicMatchKey> evaluate(XPathContext c) throws XPathException {
        Set<AtomicMatchKey> keys = new HashSet<AtomicMatchKey>();
        SequenceIterator iter = operand.iterate(c);
        // Each item contributes its string value. An empty operand gives an empty set.
        for (Item item = iter.next(); item != null; item = iter.next()) {
            addKeys(item.getStringValue(), keys);
        }
        return keys;
    }

    /**
     * Add the keys that one value of the operand gives.
     */
    protected void addKeys(String value, Set<AtomicMatchKey> keys) {
        keys.add(collator.getCollationKey(value));
    }

    public boolean equals(Object other) {
        // The classes must match exactly, so a subclass that makes other keys from the same
        // operand and collator is never equal to this class.
        return other != null && other.getClass() == getClass()
                && ((GeneralComparisonOperand) other).collator.equals(collator)
                && ((GeneralComparisonOperand) other).operand.equals(operand);
    }

    public int hashCode() {
        // A subclass with the same fields gets the same hash; equals still tells them apart.
        return operand.hashCode() ^ collator.hashCode();
    }
}
