// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.Arrays;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.lib.StringCollator;

public class ForEachGroup extends Expression implements ContextSwitchingExpression {

    private final Operand selectOp;
    private final Operand actionOp;
    private final Operand keyOp;
    private final StringCollator collator;
    private final boolean composite;

    public ForEachGroup(Expression select, Expression action, Expression key, StringCollator collator, boolean composite) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        keyOp = new Operand(this, key, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.collator = collator;
        this.composite = composite;
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getGroupingKey() {
        return keyOp.getChildExpression();
    }

    public StringCollator getCollation() {
        return collator;
    }

    public boolean isComposite() {
        return composite;
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(selectOp, actionOp, keyOp);
    }
}
