/*
 * Checked exception raised when code generation gives up; it carries an optional uncompilable
 * expression and a reason, which getMessage combines.
 */
package com.welromex.ee.bytecode.util;

import net.sf.saxon.expr.Expression;

public class CannotCompileException extends Exception {

    private Expression uncompilableExpression;
    private String reason;

    public CannotCompileException() {
        // With assertions enabled, assertionsOff is false, so this assert throws AssertionError;
        // with them disabled, the assert is skipped.
        assert(assertionsOff);
    }

    public CannotCompileException(Expression expr) {
        assert(assertionsOff);
        uncompilableExpression = expr;
    }

    public CannotCompileException(String reason, boolean recoverable) {
        this.reason = reason;
        // With assertions enabled, passing recoverable as false makes this assert throw
        // AssertionError.
        assert recoverable;
    }

    public CannotCompileException(Expression expr, String reason) {
        assert(assertionsOff);
        uncompilableExpression = expr;
        this.reason = reason;
    }

    public String getMessage() {
        if (uncompilableExpression == null) {
            // With neither an expression nor a reason the message is empty; an expression with
            // reason "x" yields its class, a colon, its text and "(x)".
            return reason == null ? "" : reason;
        } else {
            return uncompilableExpression.getClass().toString() + ": " + uncompilableExpression.toString() +
                (reason == null ? "" : " (" + reason + ')');
        }
    }

    public Expression getExpression() {
        return uncompilableExpression;
    }

    private static final boolean assertionsOff = !CannotCompileException.class.desiredAssertionStatus();
}
