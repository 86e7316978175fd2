// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class TailExpression extends UnaryExpression {

    private final int start;

    public TailExpression(Expression base, int start) {
        super(base);
        this.start = start;
    }

    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    protected int computeCardinality() {
        return getBaseExpression().getCardinality() | StaticProperty.ALLOWS_ZERO;
    }

    public Expression copy(RebindingMap rebindings) {
        return new TailExpression(getBaseExpression().copy(rebindings), start);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator it = getBaseExpression().iterate(context);
        for (int i = 1; i < start && it.next() != null; i++) {
        }
        return it;
    }
}
