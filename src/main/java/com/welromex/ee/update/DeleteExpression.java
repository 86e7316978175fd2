package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The XQuery Update expression <code>delete node E</code>: an updating expression that adds the
 * deletion of each node that E selects to the pending update list.
 */
public class DeleteExpression extends UnaryExpression {

    /**
     * Create the expression deleting the nodes a target expression selects.
     */
    public DeleteExpression(Expression target) {
        super(target);
    }

    @Override
    protected OperandRole getOperandRole() {
        // The target is evaluated with the same focus as the delete expression itself.
        return OperandRole.SAME_FOCUS_ACTION;
    }

    /**
     * Say that this is an updating expression.
     */
    @Override
    public boolean isUpdatingExpression() {
        // Being updating, this expression acts through evaluatePendingUpdates rather than by
        // returning a value.
        return true;
    }

    /**
     * Add the deletion of each target node to the pending update list.
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // An empty target adds nothing. The first item that is not a node of a mutable tree raises
        // XUTY0007. The list must be a PendingUpdateListImpl, or the cast fails.
        SequenceIterator targets = getBaseExpression().iterate(context);
        for (Item node = targets.next(); node != null; node = targets.next()) {
            ((PendingUpdateListImpl) pul).addDelete(node);
        }
    }
}
