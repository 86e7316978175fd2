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
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceExtent;

public class SlashExpression extends BinaryExpression implements ContextSwitchingExpression {

    public SlashExpression(Expression start, Expression step) {
        super(start, Token.SLASH, step);
    }

    protected OperandRole getOperandRole(int arg) {
        return arg == 0 ? OperandRole.FOCUS_CONTROLLING_SELECT : OperandRole.FOCUS_CONTROLLED_ACTION;
    }

    public Expression getSelectExpression() {
        return getLhsExpression();
    }

    public Expression getActionExpression() {
        return getRhsExpression();
    }

    public Expression getFirstStep() {
        Expression start = getLhsExpression();
        return start instanceof SlashExpression ? ((SlashExpression) start).getFirstStep() : start;
    }

    public Expression getRemainingSteps() {
        Expression start = getLhsExpression();
        if (start instanceof SlashExpression) {
            return new SlashExpression(((SlashExpression) start).getRemainingSteps(), getRhsExpression());
        }
        return getRhsExpression();
    }

    public SlashExpression tryToMakeAbsolute() {
        return NodeKindTest.DOCUMENT.equals(getFirstStep().getItemType()) ? this : null;
    }

    public ItemType getItemType() {
        return getRhsExpression().getItemType();
    }

    /**
     * Coarser than Saxon, which multiplies the two cardinalities: two one-or-more operands give
     * one-or-more there but zero-or-more here, and an empty start with an exactly-one step gives
     * empty there but zero-or-one here.
     */
    protected int computeCardinality() {
        int c0 = getLhsExpression().getCardinality();
        int c1 = getRhsExpression().getCardinality();
        return Cardinality.allowsMany(c0) || Cardinality.allowsMany(c1) ? StaticProperty.ALLOWS_ZERO_OR_MORE : c0 | c1;
    }

    protected int computeSpecialProperties() {
        int p0 = getLhsExpression().getSpecialProperties();
        int p1 = getRhsExpression().getSpecialProperties();
        int p = p0 & p1 & (StaticProperty.NON_CREATIVE | StaticProperty.SINGLE_DOCUMENT_NODESET);
        if (!Cardinality.allowsMany(getLhsExpression().getCardinality())) {
            p |= p1 & StaticProperty.ORDERED_NODESET;
        }
        return p;
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet start = getLhsExpression().addToPathMap(pathMap, pathMapNodeSet);
        if (start == null) {
            pathMap.makeContextDocumentRoot().setHasUnknownDependencies();
            return null;
        }
        return getRhsExpression().addToPathMap(pathMap, start);
    }

    public SlashExpression copy(RebindingMap rebindings) {
        SlashExpression e = new SlashExpression(getLhsExpression().copy(rebindings), getRhsExpression().copy(rebindings));
        e.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, e);
        return e;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return map(getLhsExpression(), getRhsExpression(), context);
    }

    /**
     * Reads the whole start sequence and all step results into lists before returning, unlike
     * Saxon, which maps lazily and evaluates the step only as the caller pulls items.
     */
    public static SequenceIterator map(Expression start, Expression step, XPathContext context) throws XPathException {
        FocusTrackingIterator focus = new FocusTrackingIterator(
                SequenceExtent.makeSequenceExtent(start.iterate(context)).iterate());
        XPathContextMinor c2 = context.newMinorContext();
        c2.setCurrentIterator(focus);
        List<Item> result = new ArrayList<Item>();
        while (focus.next() != null) {
            SequenceIterator it = step.iterate(c2);
            for (Item item = it.next(); item != null; item = it.next()) {
                result.add(item);
            }
        }
        return new ListIterator(result);
    }
}
