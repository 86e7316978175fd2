// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class ForExpression extends BindingExpression {

    private static final OperandRole REPEATED_ACTION = new OperandRole(OperandRole.HIGHER_ORDER, OperandUsage.TRANSMISSION);

    public ForExpression() {
        super(OperandRole.FOCUS_CONTROLLING_SELECT, REPEATED_ACTION);
    }

    public void setIndexedVariable() {
    }

    public Expression copy(RebindingMap rebindings) {
        return copyTo(new ForExpression(), rebindings);
    }

    /**
     * Runs every iteration and buffers all results before returning, unlike Saxon, which maps each
     * input item lazily.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator it = getSequence().iterate(context);
        for (Item item = it.next(); item != null; item = it.next()) {
            context.setLocalVariable(slotNumber, item);
            SequenceIterator r = actionOp.getChildExpression().iterate(context);
            for (Item x = r.next(); x != null; x = r.next()) {
                result.add(x);
            }
        }
        return new ListIterator(result);
    }
}
