// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.Arrays;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

public class IterateInstr extends Expression implements ContextSwitchingExpression {

    private final Operand selectOp;
    private final Operand initiallyOp;
    private final Operand actionOp;
    private final Operand onCompletionOp;

    public IterateInstr(Expression select, Expression initially, Expression action, Expression onCompletion) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        initiallyOp = new Operand(this, initially, OperandRole.SAME_FOCUS_ACTION);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        onCompletionOp = new Operand(this, onCompletion, OperandRole.SAME_FOCUS_ACTION);
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getInitiallyExp() {
        return initiallyOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getOnCompletion() {
        return onCompletionOp.getChildExpression();
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(selectOp, initiallyOp, actionOp, onCompletionOp);
    }
}
