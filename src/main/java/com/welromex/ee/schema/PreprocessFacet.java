package com.welromex.ee.schema;

/**
 * The vendor preprocess facet: an XPath action applied to the lexical value before it is
 * validated. It places no constraint on the value itself; applying it needs an XPath engine,
 * which this build does not have.
 */
public class PreprocessFacet extends Facet {

    /**
     * The action is held as the facet's lexical value. Nothing here evaluates it.
     */
    public PreprocessFacet(String action) {
        super(action);
    }

    public String getName() {
        return "preprocess";
    }
}
