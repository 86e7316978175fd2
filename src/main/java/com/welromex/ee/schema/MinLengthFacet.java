package com.welromex.ee.schema;

/**
 * The minLength facet: the length of the value must be at least the facet value
 */
public class MinLengthFacet extends LengthRangeFacet {

    public MinLengthFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "minLength";
    }

    /**
     * A length equal to the facet value passes.
     */
    protected boolean accept(long actual) {
        return actual >= toLong();
    }
}
