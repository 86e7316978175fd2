package com.welromex.ee.schema;

/**
 * The length facet: the length of the value must equal the facet value
 */
public class LengthFacet extends LengthRangeFacet {

    public LengthFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "length";
    }

    protected boolean accept(long actual) {
        // Only an exact match passes: length 3 accepts 3 and nothing else.
        return actual == toLong();
    }
}
