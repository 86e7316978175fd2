package com.welromex.ee.update;

import com.welromex.expr.XQueryParserExtensionPE;

/**
 * The XQuery parser extension of the enterprise edition: that of the professional edition. It keeps
 * whether the parser is for updating queries but adds no XQuery Update syntax, since the engine's
 * stand-in parses no query body.
 */
public class XQueryParserExtensionEE extends XQueryParserExtensionPE {

    private final boolean updating;

    /**
     * Create the extension; updating says whether XQuery Update expressions are allowed.
     */
    public XQueryParserExtensionEE(boolean updating) {
        // This is fixed at construction; a parser for non-updating queries is given false.
        this.updating = updating;
    }
}
