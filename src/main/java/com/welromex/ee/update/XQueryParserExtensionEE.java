package com.welromex.ee.update;

import com.welromex.expr.XQueryParserExtensionPE;

/**
 * The XQuery parser extension of the enterprise edition: that of the professional edition, and
 * the XQuery Update syntax when the parser is for updating queries.
 */
public class XQueryParserExtensionEE extends XQueryParserExtensionPE {

    private final boolean updating;

    /**
     * Create the extension; updating says whether XQuery Update expressions are allowed.
     */
    public XQueryParserExtensionEE(boolean updating) {
        this.updating = updating;
    }
}
