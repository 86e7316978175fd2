// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class ValueComparison extends BinaryExpression implements ComparisonExpression {

    private AtomicComparer comparer;

    public ValueComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    public int getSingletonOperator() {
        return operator;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    public boolean convertsUntypedToOther() {
        return false;
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Expression copy(RebindingMap rebindings) {
        ValueComparison vc = new ValueComparison(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        vc.comparer = comparer;
        vc.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, vc);
        return vc;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue v0 = (AtomicValue) getLhsExpression().evaluateItem(context);
        AtomicValue v1 = v0 == null ? null : (AtomicValue) getRhsExpression().evaluateItem(context);
        if (v1 == null) {
            return null;
        }
        return BooleanValue.get(compare(untypedToString(v0), operator, untypedToString(v1), comparer, true));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return evaluateItem(context) == BooleanValue.TRUE;
    }

    private static AtomicValue untypedToString(AtomicValue v) {
        return v instanceof UntypedAtomicValue ? new StringValue(v.getStringValue()) : v;
    }

    public static boolean compare(AtomicValue v0, int op, AtomicValue v1, AtomicComparer comparer, boolean checkTypes)
            throws XPathException {
        if (checkTypes && !UType.isGenerallyComparable(v0.getUType(), v1.getUType())) {
            throw new XPathException("Cannot compare " + v0.getItemType() + " to " + v1.getItemType(), "XPTY0004");
        }
        switch (op) {
            case Token.FEQ:
                return comparer.comparesEqual(v0, v1);
            case Token.FNE:
                return !comparer.comparesEqual(v0, v1);
            default:
                int c = comparer.compareAtomicValues(v0, v1);
                return op == Token.FLT ? c < 0 : op == Token.FLE ? c <= 0 : op == Token.FGT ? c > 0 : c >= 0;
        }
    }
}
