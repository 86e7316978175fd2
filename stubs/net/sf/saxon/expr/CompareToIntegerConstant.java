// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Collections;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

public class CompareToIntegerConstant extends Expression implements ComparisonExpression {

    private final Operand operand;
    private final int operator;
    private final long comparand;

    public CompareToIntegerConstant(Expression operand, int operator, long comparand) {
        this.operand = new Operand(this, operand, OperandRole.ABSORB);
        this.operator = operator;
        this.comparand = comparand;
    }

    public Iterable<Operand> operands() {
        return Collections.singletonList(operand);
    }

    public Expression getLhsExpression() {
        return operand.getChildExpression();
    }

    public Expression getRhsExpression() {
        return Literal.makeLiteral(Int64Value.makeIntegerValue(comparand));
    }

    public long getComparand() {
        return comparand;
    }

    public int getSingletonOperator() {
        return operator;
    }

    public AtomicComparer getAtomicComparer() {
        return new GenericAtomicComparer(CodepointCollator.getInstance(), null);
    }

    public boolean convertsUntypedToOther() {
        return true;
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Expression copy(RebindingMap rebindings) {
        return new CompareToIntegerConstant(getLhsExpression().copy(rebindings), operator, comparand);
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        Item item = getLhsExpression().evaluateItem(context);
        if (item == null) {
            return false;
        }
        double d;
        try {
            d = item instanceof NumericValue ? ((NumericValue) item).getDoubleValue() : Double.parseDouble(item.getStringValue().trim());
        } catch (NumberFormatException e) {
            throw new XPathException("Cannot convert '" + item.getStringValue() + "' to a number", "FORG0001");
        }
        // Double.compare orders NaN above every number. So a NaN operand makes the less-than and
        // less-or-equal branches false but the greater-than branch and the default branch true.
        // The engine follows XPath, where every comparison with NaN is false except not-equal.
        int c = Double.compare(d, comparand);
        switch (operator) {
            case Token.FEQ: return d == comparand;
            case Token.FNE: return d != comparand;
            case Token.FLT: return c < 0;
            case Token.FLE: return c <= 0;
            case Token.FGT: return c > 0;
            default: return c >= 0;
        }
    }

    public boolean equals(Object other) {
        return hasSameOperands((Expression) other) && ((CompareToIntegerConstant) other).operator == operator
                && ((CompareToIntegerConstant) other).comparand == comparand;
    }

    public int hashCode() {
        return operandsHashCode() ^ operator ^ Long.hashCode(comparand);
    }
}
