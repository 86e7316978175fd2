// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trans.rules.RuleTarget;

public class AccumulatorRule implements RuleTarget {

    private final Expression newValueExpression;

    /**
     * The stack frame map is dropped; Saxon keeps it.
     */
    public AccumulatorRule(Expression newValueExpression, SlotManager stackFrameMap) {
        this.newValueExpression = newValueExpression;
    }

    public Expression getNewValueExpression() {
        return newValueExpression;
    }
}
