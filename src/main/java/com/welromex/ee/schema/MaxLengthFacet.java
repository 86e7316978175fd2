package com.welromex.ee.schema;

/**
 * The maxLength facet: the length of the value must be at most the facet value
 */
public class MaxLengthFacet extends LengthRangeFacet {

    public MaxLengthFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "maxLength";
    }

    protected boolean accept(long actual) {
        // An equal length passes: maxLength 5 accepts exactly 5.
        return actual <= toLong();
    }
}
