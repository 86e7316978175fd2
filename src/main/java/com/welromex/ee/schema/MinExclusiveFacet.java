package com.welromex.ee.schema;

/**
 * The minExclusive facet: the value must be greater than the facet value
 */
public class MinExclusiveFacet extends ValueRangeFacet {

    public MinExclusiveFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "minExclusive";
    }

    /**
     * A positive comparison means the value is greater than the facet value. An equal value fails.
     */
    protected boolean accept(int comparison) {
        return comparison > 0;
    }
}
