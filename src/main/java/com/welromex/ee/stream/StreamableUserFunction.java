package com.welromex.ee.stream;

import net.sf.saxon.expr.instruct.UserFunction;

/**
 * A user-defined function declared with a streamability category other than unclassified
 * (ascent, shallow-descent, filter, absorbing, inspection). The optimizer checks its body against
 * the declared category; a call of an absorbing function streams its first argument through the
 * inverted body, which this class is to build and hold (issue 7).
 */

public class StreamableUserFunction extends UserFunction {
}
