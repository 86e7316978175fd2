package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.ItemType;

/**
 * A filter <code>BASE[USE = SEARCH]</code> evaluated by an index lookup: the items of the base
 * sequence are indexed (once, if the base is an indexed variable) under the values of the use
 * expression evaluated with each item as context, and the values of the search expression select
 * the matching items, in their original order.
 */
public class IndexedFilterExpression extends Expression {

    /**
     * The use expression is evaluated again for each base item with that item as its focus, hence
     * the new-focus and higher-order role; its values are only absorbed into keys.
     */
    private static final OperandRole USE_ROLE =
            new OperandRole(OperandRole.USES_NEW_FOCUS | OperandRole.HIGHER_ORDER, OperandUsage.ABSORPTION);

    private final Operand baseOp;
    private final Operand useOp;
    private final Operand searchOp;
    private final AtomicComparer comparer;
    private final boolean convertUntyped;

    /**
     * Create an indexed filter over a variable from its comparison predicate; the operand that
     * depends on the focus (the first if indexFirstOperand) gives the keys of the items.
     */
    public IndexedFilterExpression(VariableReference base, ComparisonExpression filter, boolean indexFirstOperand) {
        // The operand chosen as use is evaluated per base item to build the keys, and the other
        // one supplies the search values. The comparer and the untyped-conversion flag come from
        // the comparison, so the matches agree with what the comparison would give.
        this(base, indexFirstOperand ? filter.getLhsExpression() : filter.getRhsExpression(),
                indexFirstOperand ? filter.getRhsExpression() : filter.getLhsExpression(),
                filter.getAtomicComparer(), filter.convertsUntypedToOther());
    }

    /**
     * Create an indexed filter from its base, use and search expressions.
     */
    public IndexedFilterExpression(Expression base, Expression use, Expression search, AtomicComparer comparer,
                                   boolean convertUntyped) {
        baseOp = new Operand(this, base, OperandRole.SAME_FOCUS_ACTION);
        useOp = new Operand(this, use, USE_ROLE);
        searchOp = new Operand(this, search, OperandRole.ABSORB);
        this.comparer = comparer;
        this.convertUntyped = convertUntyped;
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(baseOp, useOp, searchOp);
    }

    @Override
    public ItemType getItemType() {
        return baseOp.getChildExpression().getItemType();
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new IndexedFilterExpression(baseOp.getChildExpression().copy(rebindings),
                useOp.getChildExpression().copy(rebindings), searchOp.getChildExpression().copy(rebindings),
                comparer, convertUntyped);
    }

    /**
     * Return the items of the base whose use values match a search value, in their original order.
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression base = baseOp.getChildExpression();
        // Only a variable's value can be an IndexedValue that keeps its indexes between
        // evaluations; any other base is read into a fresh IndexedValue on every call.
        Sequence value = base instanceof VariableReference
                ? ((VariableReference) base).getBinding().evaluateVariable(context) : null;
        IndexedValue iv = value instanceof IndexedValue ? (IndexedValue) value : new IndexedValue(base.iterate(context));
        // One minor context serves the key function for every item, so its focus moves from item
        // to item while the index is built.
        XPathContextMinor c2 = context.newMinorContext();
        Expression use = useOp.getChildExpression();
        // The index is named by this expression object, so each filter keeps its own index on a
        // shared variable value, built on the first evaluation only. A copy is a new object and
        // builds its own.
        Map<AtomicMatchKey, List<Integer>> index = iv.getIndex(this, new IndexedValue.KeyFunction() {
            @Override
            public SequenceIterator keysOf(Item item) throws XPathException {
                c2.setCurrentIterator(new ManualIterator(item, 1));
                return use.iterate(c2);
            }
        }, comparer, convertUntyped, context);
        // A sorted set merges the positions found through several keys and search values, so each
        // matching item comes once and in base order; for example {4, 1} and {1, 7} give items 1,
        // 4, 7.
        TreeSet<Integer> positions = new TreeSet<Integer>();
        List<AtomicMatchKey> keys = new ArrayList<AtomicMatchKey>();
        SequenceIterator iter = searchOp.getChildExpression().iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            keys.clear();
            // One search value can give two keys, its own and, for an untyped value, its number's,
            // so every key is looked up.
            IndexedValue.addMatchKeys(item, comparer, convertUntyped, context, keys);
            for (AtomicMatchKey key : keys) {
                List<Integer> found = index.get(key);
                if (found != null) {
                    positions.addAll(found);
                }
            }
        }
        List<Item> result = new ArrayList<Item>(positions.size());
        for (int p : positions) {
            result.add(iv.itemAt(p));
        }
        return new ListIterator(result);
    }

    @Override
    public String getExpressionName() {
        return "indexedFilter2";
    }

    /**
     * Write the expression in export form, which PackageLoaderEE reads back: the element
     * indexedFilter2 with the comparer's collation (and the flag u if untyped values are converted),
     * and the base, use and search expressions in their roles.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("indexedFilter2", this);
        out.emitAttribute("comp", comparer.getCollator().getCollationURI());
        if (convertUntyped) {
            out.emitAttribute("flags", "u");
        }
        out.setChildRole("base");
        baseOp.getChildExpression().export(out);
        out.setChildRole("use");
        useOp.getChildExpression().export(out);
        out.setChildRole("search");
        searchOp.getChildExpression().export(out);
        out.endElement();
    }
}
