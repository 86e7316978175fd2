package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/** The enumeration values of one derivation step: the value must equal one of them */
public class EnumerationFacetSet extends EnumerationFacet {

    private final List<String> stringValues;
    private final List<AtomicSequence> values = new ArrayList<AtomicSequence>();

    /** Create the facet from the enumeration values as written in the schema document */
    public EnumerationFacetSet(List<String> stringValues) {
        super(String.join(" ", stringValues));
        this.stringValues = stringValues;
    }

    /** Get the enumeration values as written in the schema document */
    public List<String> getStringValues() {
        return stringValues;
    }

    /** Get the enumeration string equal to a given string, so that equal values share one instance */
    public String getSharedInstance(String value) {
        int i = stringValues.indexOf(value);
        return i < 0 ? value : stringValues.get(i);
    }

    public void fixup(SimpleType baseType, ConversionRules rules) throws ValidationException {
        values.clear();
        for (String s : stringValues) {
            values.add(baseType.getTypedValue(s, null, rules));
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        for (AtomicSequence v : values) {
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
            if (v.getLength() == value.getLength() && v.getCanonicalLexicalRepresentation().toString()
                    .equals(value.getCanonicalLexicalRepresentation().toString())) {
                return true;
            }
        }
        return false;
    }
}
