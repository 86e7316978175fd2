// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    public static Literal makeLiteral(GroundedValue value) {
        return new Literal(value);
    }

    public static Literal makeEmptySequence() {
        return new Literal(EmptySequence.getInstance());
    }

    public GroundedValue getValue() {
        return value;
    }

    public static boolean isEmptySequence(Expression exp) {
        return exp instanceof Literal && ((Literal) exp).value.getLength() == 0;
    }

    public static boolean isAtomic(Expression exp) {
        return exp instanceof Literal && ((Literal) exp).value instanceof AtomicValue;
    }

    public static boolean hasEffectiveBooleanValue(Expression exp, boolean value) {
        try {
            return exp instanceof Literal && ExpressionTool.effectiveBooleanValue(((Literal) exp).value.iterate()) == value;
        } catch (XPathException e) {
            return false;
        }
    }

    public static void exportAtomicValue(AtomicValue value, ExpressionPresenter out) {
        out.startElement("atomic", null);
        out.emitAttribute("val", value.getStringValue());
        out.emitAttribute("type", value.getItemType().toString());
        out.endElement();
    }

    /**
     * Mixed or non-atomic items give item() here, whereas Saxon computes their common supertype.
     */
    public ItemType getItemType() {
        ItemType type = null;
        UnfailingIterator it = value.iterate();
        for (Item x = it.next(); x != null; x = it.next()) {
            ItemType t = x instanceof AtomicValue ? ((AtomicValue) x).getItemType() : AnyItemType.getInstance();
            if (type != null && t != type) {
                return AnyItemType.getInstance();
            }
            type = t;
        }
        return type == null ? AnyItemType.getInstance() : type;
    }

    protected int computeCardinality() {
        int n = value.getLength();
        return n == 0 ? StaticProperty.EMPTY : n == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ONE_OR_MORE;
    }

    public int getNetCost() {
        return 0;
    }

    public Expression copy(RebindingMap rebindings) {
        Literal lit = new Literal(value);
        ExpressionTool.copyLocationInfo(this, lit);
        return lit;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) {
        return value.head();
    }

    public SequenceIterator iterate(XPathContext context) {
        return value.iterate();
    }

    public boolean equals(Object other) {
        if (!(other instanceof Literal) || ((Literal) other).value.getLength() != value.getLength()) {
            return false;
        }
        UnfailingIterator a = value.iterate();
        UnfailingIterator b = ((Literal) other).value.iterate();
        for (Item x = a.next(); x != null; x = a.next()) {
            Item y = b.next();
            if (!x.equals(y) || x.getClass() != y.getClass()) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = 17;
        UnfailingIterator a = value.iterate();
        for (Item x = a.next(); x != null; x = a.next()) {
            h = h * 31 + x.hashCode();
        }
        return h;
    }
}
