// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class QuantifiedExpression extends ForExpression {

    /**
     * Fixed at SOME with no setter here, so every instance acts as "some"; Saxon's
     * QuantifiedExpression can also be set to EVERY.
     */
    private int operator = Token.SOME;

    public int getOperator() {
        return operator;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        boolean some = operator == Token.SOME;
        SequenceIterator it = getSequence().iterate(context);
        for (Item item = it.next(); item != null; item = it.next()) {
            context.setLocalVariable(slotNumber, item);
            if (getActionOp().getChildExpression().effectiveBooleanValue(context) == some) {
                return some;
            }
        }
        return !some;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context)).iterate();
    }
}
