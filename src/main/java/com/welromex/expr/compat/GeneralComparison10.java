package com.welromex.expr.compat;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;

/**
 * A general comparison under XPath 1.0 compatibility rules. The optimizer only recognises it, to
 * leave it unindexed; nothing in this build creates one, so it carries no evaluation of its own.
 */
public abstract class GeneralComparison10 extends BinaryExpression implements ComparisonExpression {

    /**
     * Create the comparison of two operands with a general comparison operator.
     */
    protected GeneralComparison10(Expression p0, int op, Expression p1) {
        // Only subclasses can construct it; the operands and the operator are kept by
        // BinaryExpression.
        super(p0, op, p1);
    }
}
