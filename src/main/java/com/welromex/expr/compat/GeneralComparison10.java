package com.welromex.expr.compat;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * A general comparison under XPath 1.0 compatibility rules: if either operand is a boolean both are
 * compared as booleans; otherwise each pair of items is compared as numbers when either item is a
 * number or the operator is an ordering one, and as strings otherwise.
 */
public class GeneralComparison10 extends BinaryExpression implements ComparisonExpression {

    private final int singletonOperator;
    private AtomicComparer comparer;

    /**
     * Create the comparison of two operands with a general comparison operator (= != &lt; &gt; &lt;= &gt;=).
     */
    public GeneralComparison10(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
        singletonOperator = op == Token.EQUALS ? Token.FEQ : op == Token.NE ? Token.FNE : op == Token.LT ? Token.FLT
                : op == Token.GT ? Token.FGT : op == Token.LE ? Token.FLE : Token.FGE;
    }

    /**
     * Get the value-comparison operator that applies to each pair of items.
     */
    public int getSingletonOperator() {
        return singletonOperator;
    }

    /**
     * Get the comparer used for each pair of items.
     */
    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
     * Set the comparer used for each pair of items.
     */
    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    /**
     * Untyped values take the type of the other operand (number, string or boolean).
     */
    public boolean convertsUntypedToOther() {
        return true;
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        GeneralComparison10 gc = new GeneralComparison10(getLhsExpression().copy(rebindings), operator,
                getRhsExpression().copy(rebindings));
        gc.comparer = comparer;
        gc.setRetainedStaticContext(getRetainedStaticContext());
        return gc;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /**
     * Evaluate the comparison under the XPath 1.0 rules.
     */
    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        List<Item> lhs = values(getLhsExpression(), context);
        List<Item> rhs = values(getRhsExpression(), context);
        if (isBoolean(lhs) || isBoolean(rhs)) {
            return compare(ExpressionTool.effectiveBooleanValue(new ListIterator(lhs)) ? 1 : 0,
                    ExpressionTool.effectiveBooleanValue(new ListIterator(rhs)) ? 1 : 0);
        }
        boolean numeric = singletonOperator != Token.FEQ && singletonOperator != Token.FNE;
        for (Item a : lhs) {
            for (Item b : rhs) {
                if (numeric || a instanceof NumericValue || b instanceof NumericValue) {
                    if (compare(number(a), number(b))) {
                        return true;
                    }
                } else if (ValueComparison.compare(new StringValue(a.getStringValue()), singletonOperator,
                        new StringValue(b.getStringValue()), comparer, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Item> values(Expression exp, XPathContext context) throws XPathException {
        List<Item> list = new ArrayList<>();
        SequenceIterator iter = exp.iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            list.add(item);
        }
        return list;
    }

    private static boolean isBoolean(List<Item> items) {
        return items.size() == 1 && items.get(0) instanceof BooleanValue;
    }

    private static double number(Item item) {
        if (item instanceof NumericValue) {
            return ((NumericValue) item).getDoubleValue();
        }
        try {
            return Double.parseDouble(item.getStringValue().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private boolean compare(double x, double y) {
        switch (singletonOperator) {
            case Token.FEQ: return x == y;
            case Token.FNE: return x != y;
            case Token.FLT: return x < y;
            case Token.FGT: return x > y;
            case Token.FLE: return x <= y;
            default: return x >= y;
        }
    }
}
