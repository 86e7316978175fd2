package com.welromex.ee.stream;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.XPathException;

/**
 * A user-defined function declared with a streamability category other than unclassified
 * (ascent, shallow-descent, filter, absorbing, inspection). The optimizer checks its body against
 * the declared category; a call of an absorbing function streams its first argument through the
 * inverted body, which this class builds and holds.
 */

public class StreamableUserFunction extends UserFunction {

    private ComponentInversion inversion;

    /**
     * Invert the body, once.
     */

    public void makeInversion() throws XPathException {
        // Made at most once. Later calls keep the first inversion.
        if (inversion == null) {
            inversion = new ComponentInversion(this);
        }
    }

    /**
     * Get the inversion of the body made by makeInversion.
     */

    public ComponentInversion getInversion() {
        // Null until makeInversion has run.
        return inversion;
    }
}
