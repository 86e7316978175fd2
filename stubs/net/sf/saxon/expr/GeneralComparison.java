// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class GeneralComparison extends BinaryExpression implements ComparisonExpression {

    protected int singletonOperator;
    protected AtomicComparer comparer;
    protected boolean needsRuntimeCheck = true;
    protected int comparisonCardinality;

    public GeneralComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
        singletonOperator = op == Token.EQUALS ? Token.FEQ : op == Token.NE ? Token.FNE : op == Token.LT ? Token.FLT
                : op == Token.GT ? Token.FGT : op == Token.LE ? Token.FLE : Token.FGE;
    }

    public int getSingletonOperator() {
        return singletonOperator;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    public int getComparisonCardinality() {
        return comparisonCardinality;
    }

    public void setComparisonCardinality(int card) {
        comparisonCardinality = card;
    }

    public boolean needsRuntimeCheck() {
        return needsRuntimeCheck;
    }

    public void setNeedsRuntimeCheck(boolean needsCheck) {
        needsRuntimeCheck = needsCheck;
    }

    public boolean convertsUntypedToOther() {
        return true;
    }

    protected GeneralComparison getInverseComparison() {
        GeneralComparison gc = new GeneralComparison(getRhsExpression(), Token.inverse(operator), getLhsExpression());
        gc.setRetainedStaticContext(getRetainedStaticContext());
        return gc;
    }

    /**
     * Only type-checks the operands and, if no comparer is set, builds one for the default
     * collation; Saxon's typeCheck also checks operand types, adds atomization and may rewrite the
     * comparison.
     */
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        super.typeCheck(visitor, contextInfo);
        if (comparer == null) {
            comparer = new GenericAtomicComparer(
                    visitor.getConfiguration().getCollation(getRetainedStaticContext().getDefaultCollationName()), null);
        }
        return this;
    }

    public String tag() {
        return "gc";
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Expression copy(RebindingMap rebindings) {
        GeneralComparison gc = new GeneralComparison(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        gc.comparer = comparer;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.comparisonCardinality = comparisonCardinality;
        gc.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, gc);
        return gc;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /**
     * Left items are cast to AtomicValue rather than atomized, so a node on the left fails here,
     * while Saxon atomizes both operands.
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        AtomicArray rhs = new AtomicArray(getRhsExpression().iterate(context));
        SequenceIterator li = getLhsExpression().iterate(context);
        for (Item item = li.next(); item != null; item = li.next()) {
            for (AtomicValue v : rhs) {
                if (compare((AtomicValue) item, singletonOperator, v, comparer, needsRuntimeCheck, context, getRetainedStaticContext())) {
                    li.close();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * nsResolver is ignored in this stub; Saxon uses it to resolve prefixes when an untyped value
     * is converted to xs:QName.
     */
    public static boolean compare(AtomicValue a0, int operator, AtomicValue a1, AtomicComparer comparer,
                                  boolean checkTypes, XPathContext context, RetainedStaticContext nsResolver)
            throws XPathException {
        boolean u0 = a0 instanceof UntypedAtomicValue;
        if (u0 != a1 instanceof UntypedAtomicValue) {
            if (u0) {
                a0 = convertUntyped(a0, a1, context);
            } else {
                a1 = convertUntyped(a1, a0, context);
            }
        }
        return ValueComparison.compare(a0, operator, a1, comparer, checkTypes);
    }

    private static AtomicValue convertUntyped(AtomicValue untyped, AtomicValue other, XPathContext context) throws XPathException {
        ConversionRules rules = context.getConfiguration().getConversionRules();
        StringConverter sc = UType.NUMERIC.subsumes(other.getUType())
                ? rules.getStringToDoubleConverter() : other.getPrimitiveType().getStringConverter(rules);
        ConversionResult result = sc.convert(untyped);
        if (result instanceof ValidationFailure) {
            throw new XPathException(((ValidationFailure) result).getMessage(), "FORG0001");
        }
        return (AtomicValue) result;
    }
}
