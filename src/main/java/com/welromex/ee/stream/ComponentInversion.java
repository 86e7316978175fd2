package com.welromex.ee.stream;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.XPathException;

/**
 * The inversion of the body of a function declared streamable: the streamed nodes are those of
 * the function's first parameter, each in turn the anchor of the watch.
 */

public class ComponentInversion extends Inversion {

    /**
     * Invert the body of a function.
     */

    public ComponentInversion(UserFunction function) throws XPathException {
        // Only the function's body goes to the inversion, so what is streamed is found within that
        // body alone.
        super(function.getBody());
    }
}
