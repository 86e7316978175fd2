package com.welromex.ee.schema;

import net.sf.saxon.value.Whitespace;

/**
 * The whiteSpace facet: preserve, replace or collapse. It constrains no value; it says how the
 * lexical form is normalized.
 */
public class WhitespaceFacet extends Facet {

    public WhitespaceFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "whiteSpace";
    }

    /**
     * Get the whitespace action as a Whitespace code
     */
    public int getWhitespaceAction() {
        // Any value other than preserve or replace, including an unrecognized one, gives collapse.
        return lexicalValue.equals("preserve") ? Whitespace.PRESERVE
                : lexicalValue.equals("replace") ? Whitespace.REPLACE : Whitespace.COLLAPSE;
    }
}
