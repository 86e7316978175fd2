// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class ArithmeticExpression extends BinaryExpression {

    private Calculator calculator;

    public ArithmeticExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Expression copy(RebindingMap rebindings) {
        ArithmeticExpression a = new ArithmeticExpression(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        a.calculator = calculator;
        a.setRetainedStaticContext(getRetainedStaticContext());
        return a;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue v0 = (AtomicValue) getLhsExpression().evaluateItem(context);
        AtomicValue v1 = v0 == null ? null : (AtomicValue) getRhsExpression().evaluateItem(context);
        return v1 == null ? null : calculator.compute(v0, v1, context);
    }
}
