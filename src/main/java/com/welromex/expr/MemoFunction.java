package com.welromex.expr;

import net.sf.saxon.expr.instruct.UserFunction;

/**
 * A user function declared as a memo function, whose results are to be remembered for each set
 * of argument values.
 */
public class MemoFunction extends UserFunction {

    /**
     * Say that this is a memo function, which the optimizer never inlines.
     */
    public boolean isMemoFunction() {
        // True for every instance; this class alone makes a function a memo function.
        return true;
    }
}
