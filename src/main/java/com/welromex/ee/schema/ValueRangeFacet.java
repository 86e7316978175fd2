package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * Common base of the minInclusive, maxInclusive, minExclusive and maxExclusive facets: the value
 * is compared with a bound in the value space of the base type.
 */
public abstract class ValueRangeFacet extends Facet {

    /**
     * Set by fixup; testAtomicValue relies on fixup having run first.
     */
    private AtomicValue bound;

    protected ValueRangeFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public void fixup(SimpleType baseType, ConversionRules rules) throws ValidationException {
        // The lexical bound is typed by the base type, not by this type, and its first value is
        // kept.
        bound = baseType.getTypedValue(lexicalValue, null, rules).head();
    }

    /**
     * Test whether the result of comparing a value with the bound satisfies the facet
     */
    protected abstract boolean accept(int comparison);

    public boolean testAtomicValue(AtomicValue value) {
        // Each subclass decides which comparison results pass.
        return accept(compare(value, bound, true));
    }
}
