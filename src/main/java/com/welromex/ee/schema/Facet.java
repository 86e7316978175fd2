package com.welromex.ee.schema;

import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * A constraining facet of a simple type. UserAtomicType selects the facets allowed for a primitive
 * type by the exact class of each facet.
 */
public abstract class Facet {

    /**
     * Kept exactly as written. Subclasses parse it themselves.
     */
    protected final String lexicalValue;

    /**
     * Create a facet with its value as written in the schema document
     */
    protected Facet(String lexicalValue) {
        this.lexicalValue = lexicalValue;
    }

    /**
     * Get the name of the facet, for example "maxLength"
     */
    public abstract String getName();

    /**
     * Get the value of the facet as written in the schema document
     */
    public String getLexicalValue() {
        return lexicalValue;
    }

    /**
     * Convert the value of the facet to the value space of the base type, once that type is known
     */
    public void fixup(SimpleType baseType, ConversionRules rules) throws ValidationException {
    }

    /**
     * Test an atomic value against this facet
     * @return true if the value satisfies the facet
     */
    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    /**
     * Test the typed value of an atomic or list type, with its lexical form (may be null), against
     * this facet. On a list type only the facets that apply to lists are tested here.
     */
    public boolean testValue(AtomicSequence value, CharSequence lexical, boolean isList, ConversionRules rules) {
        // By default every list value passes, and an atomic value is tested through its first
        // item.
        return isList || testAtomicValue(value.head());
    }

    /**
     * Compare two atomic values of the same primitive type; unless ordered, only equality (0) is tested
     */
    protected static int compare(AtomicValue a, AtomicValue b, boolean ordered) {
        // Uses codepoint collation with no dynamic context.
        GenericAtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), null);
        try {
            // When not ordered, the result is 0 or 1 and never negative, so its sign says nothing
            // about order.
            return ordered ? comparer.compareAtomicValues(a, b) : comparer.comparesEqual(a, b) ? 0 : 1;
        } catch (XPathException e) {
            // Comparison errors, such as values of types that cannot be compared, become unchecked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
