package com.welromex.ee.schema;

/**
 * The minInclusive facet: the value must be at least the facet value
 */
public class MinInclusiveFacet extends ValueRangeFacet {

    public MinInclusiveFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "minInclusive";
    }

    /**
     * Zero, meaning an equal value, passes here, unlike minExclusive.
     */
    protected boolean accept(int comparison) {
        return comparison >= 0;
    }
}
