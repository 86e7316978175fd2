package com.welromex.ee.schema;

/**
 * The maxInclusive facet: the value must be at most the facet value
 */
public class MaxInclusiveFacet extends ValueRangeFacet {

    public MaxInclusiveFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "maxInclusive";
    }

    protected boolean accept(int comparison) {
        // A result of zero passes, so a value equal to the facet value is accepted.
        return comparison <= 0;
    }
}
