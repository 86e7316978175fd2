// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.Arrays;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ConditionalSorter extends Expression {

    private final Operand conditionOp;
    private final Operand sorterOp;

    public ConditionalSorter(Expression condition, DocumentSorter sorter) {
        conditionOp = new Operand(this, condition, OperandRole.INSPECT);
        sorterOp = new Operand(this, sorter, OperandRole.SAME_FOCUS_ACTION);
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(conditionOp, sorterOp);
    }

    public Expression copy(RebindingMap rebindings) {
        return new ConditionalSorter(conditionOp.getChildExpression().copy(rebindings),
                (DocumentSorter) sorterOp.getChildExpression().copy(rebindings));
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        DocumentSorter sorter = (DocumentSorter) sorterOp.getChildExpression();
        return conditionOp.getChildExpression().effectiveBooleanValue(context)
                ? sorter.iterate(context) : sorter.getBaseExpression().iterate(context);
    }
}
