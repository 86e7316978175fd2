package com.welromex.ee.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.value.AtomicValue;

/**
 * The XSD 1.1 assertion facet: an XPath test on the value. Evaluating it needs an XPath engine,
 * which this build does not have, so a schema holding one cannot be used for validation.
 */
public class AssertionFacet extends Facet {

    public AssertionFacet(String xpath) {
        super(xpath);
    }

    public String getName() {
        return "assertion";
    }

    /**
     * Evaluate the assertion with the value as context item
     */
    public boolean testAtomicValue(AtomicValue value, ConversionRules rules) {
        // Always throws, whatever the value, so a schema using this facet fails as soon as
        // validation reaches it.
        throw new UnsupportedOperationException("xs:assertion " + lexicalValue);
    }

    public boolean testValue(AtomicSequence value, CharSequence lexical, boolean isList, ConversionRules rules) {
        // Only the first item of the value is passed on, so this throws just as testAtomicValue
        // does.
        return testAtomicValue(value.head(), rules);
    }
}
