package com.welromex.ee.schema;

/**
 * The enumeration facet. The enumerations of one derivation step are held together in an
 * EnumerationFacetSet, so getFacet(EnumerationFacet.class) finds that set.
 */
public abstract class EnumerationFacet extends Facet {

    protected EnumerationFacet(String lexicalValue) {
        super(lexicalValue);
    }

    /**
     * Every enumeration subclass reports the facet name "enumeration".
     */
    public String getName() {
        return "enumeration";
    }
}
