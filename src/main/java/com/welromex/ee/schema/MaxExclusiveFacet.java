package com.welromex.ee.schema;

/**
 * The maxExclusive facet: the value must be less than the facet value
 */
public class MaxExclusiveFacet extends ValueRangeFacet {

    public MaxExclusiveFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "maxExclusive";
    }

    protected boolean accept(int comparison) {
        // Only a negative result passes, so a value equal to the facet value fails.
        return comparison < 0;
    }
}
