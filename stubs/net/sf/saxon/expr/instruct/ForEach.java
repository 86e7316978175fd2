// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class ForEach extends Expression implements ContextSwitchingExpression {

    private final Operand selectOp;
    private final Operand actionOp;
    private final Operand threadsOp;
    private boolean isInstruction;

    public ForEach(Expression select, Expression action) {
        this(select, action, false, null);
    }

    /**
     * containsTailCall is dropped, unlike Saxon, which keeps it. As a result, copy always passes
     * false for it.
     */
    public ForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        threadsOp = threads == null ? null : new Operand(this, threads, OperandRole.SAME_FOCUS_ACTION);
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getNumberOfThreadsExpression() {
        return threadsOp == null ? null : threadsOp.getChildExpression();
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public void setInstruction(boolean inst) {
        isInstruction = inst;
    }

    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<Operand>();
        list.add(selectOp);
        list.add(actionOp);
        if (threadsOp != null) {
            list.add(threadsOp);
        }
        return list;
    }

    public ItemType getItemType() {
        return getActionExpression().getItemType();
    }

    public Expression copy(RebindingMap rebindings) {
        Expression threads = getNumberOfThreadsExpression();
        ForEach fe = new ForEach(getSelectExpression().copy(rebindings), getActionExpression().copy(rebindings),
                false, threads == null ? null : threads.copy(rebindings));
        fe.isInstruction = isInstruction;
        return fe;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return SlashExpression.map(getSelectExpression(), getActionExpression(), context);
    }
}
