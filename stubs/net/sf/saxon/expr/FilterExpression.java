// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

public class FilterExpression extends BinaryExpression {

    private static final OperandRole FILTER_PREDICATE =
            new OperandRole(OperandRole.USES_NEW_FOCUS | OperandRole.HIGHER_ORDER, OperandUsage.INSPECTION);

    public FilterExpression(Expression base, Expression filter) {
        super(base, Token.FILTER, filter);
    }

    protected OperandRole getOperandRole(int arg) {
        return arg == 0 ? OperandRole.SAME_FOCUS_ACTION : FILTER_PREDICATE;
    }

    public Expression getSelectExpression() {
        return getLhsExpression();
    }

    public Expression getFilter() {
        return getRhsExpression();
    }

    public boolean isFilterIsPositional() {
        Expression filter = getFilter();
        return (filter.getDependencies() & (StaticProperty.DEPENDS_ON_POSITION | StaticProperty.DEPENDS_ON_LAST)) != 0
                || filter.getItemType().getUType().overlaps(UType.NUMERIC);
    }

    public boolean isPositional(TypeHierarchy th) {
        return isFilterIsPositional();
    }

    public ItemType getItemType() {
        return getSelectExpression().getItemType();
    }

    protected int computeCardinality() {
        return Cardinality.allowsMany(getSelectExpression().getCardinality())
                ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    protected int computeSpecialProperties() {
        return getSelectExpression().getSpecialProperties();
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet base = getSelectExpression().addToPathMap(pathMap, pathMapNodeSet);
        if (base == null) {
            pathMap.makeContextDocumentRoot().setHasUnknownDependencies();
        } else {
            getFilter().addToPathMap(pathMap, base);
        }
        return base;
    }

    public Expression copy(RebindingMap rebindings) {
        FilterExpression fe = new FilterExpression(getSelectExpression().copy(rebindings), getFilter().copy(rebindings));
        fe.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, fe);
        return fe;
    }

    /**
     * Evaluates the filter for each item and buffers the kept items in a list before returning,
     * whereas Saxon filters lazily. A filter giving a single number keeps the item only where that
     * number equals the position, so [2] keeps just the second item. Otherwise the effective
     * boolean value decides, and an empty filter result drops the item.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        FocusTrackingIterator focus = new FocusTrackingIterator(getSelectExpression().iterate(context));
        XPathContextMinor c2 = context.newMinorContext();
        c2.setCurrentIterator(focus);
        List<Item> result = new ArrayList<Item>();
        for (Item item = focus.next(); item != null; item = focus.next()) {
            SequenceIterator it = getFilter().iterate(c2);
            Item first = it.next();
            boolean keep = first instanceof NumericValue && it.next() == null
                    ? ((NumericValue) first).getDoubleValue() == focus.position()
                    : first != null && getFilter().effectiveBooleanValue(c2);
            if (keep) {
                result.add(item);
            }
        }
        return new ListIterator(result);
    }
}
