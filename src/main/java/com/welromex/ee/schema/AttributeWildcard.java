package com.welromex.ee.schema;

/**
 * The attribute wildcard (xs:anyAttribute) of a complex type or attribute group
 */
public class AttributeWildcard {

    /**
     * Holds the namespace constraint and processContents, fixed at construction.
     */
    private final Wildcard wildcard;

    /**
     * Create the attribute wildcard from its namespace constraint
     */
    public AttributeWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the namespace constraint and processContents of the wildcard
     */
    public Wildcard getWildcard() {
        return wildcard;
    }
}
