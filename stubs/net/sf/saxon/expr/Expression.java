// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Collections;
import java.util.Iterator;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.trans.XPathException;

public abstract class Expression {

    private Location location = ExplicitLocation.UNKNOWN_LOCATION;
    private RetainedStaticContext retainedStaticContext;

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        retainedStaticContext = rsc;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        if ((getImplementationMethod() & EVALUATE_METHOD) == 0) {
            throw new UnsupportedOperationException(getClass().getName() + " cannot be evaluated by the stand-in");
        }
        Item item = evaluateItem(context);
        return item == null ? EmptySequence.getInstance().iterate() : item.iterate();
    }

    public static final int EVALUATE_METHOD = 1;
    public static final int ITERATE_METHOD = 2;
    public static final int PROCESS_METHOD = 4;

    private Expression parentExpression;
    private int extraProperties;
    private Object streamabilityData;

    public Object getStreamabilityData() {
        return streamabilityData;
    }

    public void setStreamabilityData(Object data) {
        streamabilityData = data;
    }

    public Location getLocation() {
        return location;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public PackageData getPackageData() {
        return retainedStaticContext == null ? null : retainedStaticContext.getPackageData();
    }

    public Configuration getConfiguration() {
        return retainedStaticContext.getConfiguration();
    }

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    public Expression getParentExpression() {
        return parentExpression;
    }

    public void setParentExpression(Expression parent) {
        parentExpression = parent;
    }

    public void restoreParentPointers() {
        for (Operand o : operands()) {
            o.getChildExpression().setParentExpression(this);
            o.getChildExpression().restoreParentPointers();
        }
    }

    /**
     * Any subclass that does not override copy throws here; in Saxon, copy is abstract, so every
     * expression class must supply it.
     */
    public Expression copy(RebindingMap rebindings) {
        throw new UnsupportedOperationException("copy of " + getExpressionName());
    }

    /**
     * Gives item() unless overridden; Saxon declares getItemType abstract.
     */
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Recomputed on every call in this stub, while Saxon caches cardinality with the other static
     * properties until they are reset.
     */
    public int getCardinality() {
        return computeCardinality();
    }

    protected int computeSpecialProperties() {
        return 0;
    }

    /**
     * Recomputed per call and ORed with the bits collected by setStaticProperty; Saxon caches the
     * computed properties instead.
     */
    public int getSpecialProperties() {
        return computeSpecialProperties() | extraProperties;
    }

    public void setStaticProperty(int prop) {
        extraProperties |= prop;
    }

    public int getIntrinsicDependencies() {
        return 0;
    }

    /**
     * Walks every operand on each call, clearing focus bits from operands that get a new focus;
     * Saxon caches the dependencies rather than recomputing them.
     */
    public int getDependencies() {
        int d = getIntrinsicDependencies();
        for (Operand o : operands()) {
            int cd = o.getChildExpression().getDependencies();
            d |= o.hasSameFocus() ? cd : cd & ~StaticProperty.DEPENDS_ON_FOCUS;
        }
        return d;
    }

    public int getNetCost() {
        return 1;
    }

    public int getCost() {
        int cost = getNetCost();
        for (Operand o : operands()) {
            cost += o.getChildExpression().getCost();
        }
        return cost;
    }

    public boolean isLiftable() {
        return true;
    }

    public boolean allowExtractingCommonSubexpressions() {
        return true;
    }

    public boolean isUpdatingExpression() {
        return false;
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return false;
    }

    public Expression simplify() throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().simplify());
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().typeCheck(visitor, contextInfo));
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().optimize(visitor, contextInfo));
        }
        return this;
    }

    public Expression unordered(boolean retainAllNodes, boolean forStreaming) throws XPathException {
        return this;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return iterate(context).next();
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            context.getReceiver().append(item);
        }
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        throw new UnsupportedOperationException("evaluatePendingUpdates() of " + getExpressionName());
    }

    public String toShortString() {
        return getExpressionName();
    }

    public IntegerValue[] getIntegerBounds() {
        return null;
    }

    public boolean isVacuousExpression() {
        return false;
    }

    public String getExpressionName() {
        return getClass().getSimpleName();
    }

    /**
     * Writes only an element named after the class, with the operands nested inside; in Saxon,
     * export is abstract and each class writes its own content.
     */
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        for (Operand o : operands()) {
            o.getChildExpression().export(out);
        }
        out.endElement();
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet result = null;
        for (Operand o : operands()) {
            Expression child = o.getChildExpression();
            if (!o.hasSameFocus() && ExpressionTool.dependsOnFocus(child)) {
                pathMap.makeContextDocumentRoot().setHasUnknownDependencies();
            }
            PathMap.PathMapNodeSet r = child.addToPathMap(pathMap, pathMapNodeSet);
            if (r != null && o.getOperandRole().getUsage() == OperandUsage.TRANSMISSION) {
                if (result == null) {
                    result = new PathMap.PathMapNodeSet();
                }
                result.addAll(r);
            } else if (r != null && o.getOperandRole().getUsage() == OperandUsage.ABSORPTION) {
                r.setAtomized();
            }
        }
        return result;
    }

    protected boolean hasSameOperands(Expression other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Iterator<Operand> a = operands().iterator();
        Iterator<Operand> b = other.operands().iterator();
        while (a.hasNext()) {
            if (!b.hasNext() || !a.next().getChildExpression().equals(b.next().getChildExpression())) {
                return false;
            }
        }
        return !b.hasNext();
    }

    protected int operandsHashCode() {
        int h = getClass().hashCode();
        for (Operand o : operands()) {
            h = h * 31 + o.getChildExpression().hashCode();
        }
        return h;
    }
}
