// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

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

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContextMajor c = context.newContext();
        List<Item> result = new ArrayList<Item>();
        add(getInitiallyExp().iterate(c), result);
        FocusTrackingIterator items = new FocusTrackingIterator(getSelectExpression().iterate(context));
        c.setCurrentIterator(items);
        // Any tail call requested on c ends the loop here and also skips on-completion. In Saxon,
        // only xsl:break stops the loop this way, and xsl:next-iteration lets it continue.
        while (c.getTailCallInfo() == null && items.next() != null) {
            add(getActionExpression().iterate(c), result);
        }
        if (c.getTailCallInfo() == null) {
            add(getOnCompletion().iterate(context), result);
        }
        return new ListIterator(result);
    }

    static void add(SequenceIterator iter, List<Item> list) throws XPathException {
        for (Item item = iter.next(); item != null; item = iter.next()) {
            list.add(item);
        }
    }
}
