package com.welromex.ee.schema;

/**
 * The attribute wildcard (xs:anyAttribute) of a complex type or attribute group
 */
public class AttributeWildcard {

    private final Wildcard wildcard;

    public AttributeWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }
}
