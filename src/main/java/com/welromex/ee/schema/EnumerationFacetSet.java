package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * The enumeration values of one derivation step: the value must equal one of them
 */
public class EnumerationFacetSet extends EnumerationFacet {

    private final List<String> stringValues;
    private final List<? extends NamespaceResolver> resolvers;
    /**
     * Filled only by fixup. Until then no atomic or list value matches.
     */
    private final List<AtomicSequence> values = new ArrayList<AtomicSequence>();

    /**
     * Create the facet from the enumeration values as written in the schema document
     */
    public EnumerationFacetSet(List<String> stringValues) {
        this(stringValues, null);
    }

    /**
     * Create the facet from the enumeration values, each with the namespaces in scope on its element.
     */
    public EnumerationFacetSet(List<String> stringValues, List<? extends NamespaceResolver> resolvers) {
        // The lexical value is the enumerations joined by single spaces; ["a", "b"] gives "a b".
        super(String.join(" ", stringValues));
        this.stringValues = stringValues;
        // When resolvers are given, they are matched to stringValues by index.
        this.resolvers = resolvers;
    }

    /**
     * Get the namespaces in scope on the element of the enumeration value at a position, or null.
     */
    public NamespaceResolver getNamespaceResolver(int index) {
        return resolvers == null ? null : resolvers.get(index);
    }

    /**
     * Get the enumeration values as written in the schema document
     */
    public List<String> getStringValues() {
        return stringValues;
    }

    /**
     * Get the enumeration string equal to a given string, so that equal values share one instance
     */
    public String getSharedInstance(String value) {
        int i = stringValues.indexOf(value);
        // A string that is not an enumeration value is returned as passed.
        return i < 0 ? value : stringValues.get(i);
    }

    public void fixup(SimpleType baseType, ConversionRules rules) throws ValidationException {
        // Cleared first, so running fixup again does not duplicate the typed values.
        values.clear();
        for (int i = 0; i < stringValues.size(); i++) {
            values.add(baseType.getTypedValue(stringValues.get(i), getNamespaceResolver(i), rules));
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        for (AtomicSequence v : values) {
            // Only enumeration values of exactly one item can match an atomic value.
            if (v.getLength() == 1 && compare(v.head(), value, false) == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean testValue(AtomicSequence value, CharSequence lexical, boolean isList, ConversionRules rules) {
        if (!isList) {
            return testAtomicValue(value.head());
        }
        for (AtomicSequence v : values) {
            // List values match when they have the same item count and the same canonical lexical
            // form.
            if (v.getLength() == value.getLength() && v.getCanonicalLexicalRepresentation().toString()
                    .equals(value.getCanonicalLexicalRepresentation().toString())) {
                return true;
            }
        }
        return false;
    }
}
