package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

/**
 * The comparison <code>$v = E</code> where <code>$v</code> is an indexed variable: true if some value
 * of E matches a value of the variable, found by a hash lookup in the variable's IndexedValue.
 */
public class IndexedLookupExpression extends Expression {

    private final Operand baseOp;
    private final Operand lookupOp;
    private final AtomicComparer comparer;

    /**
     * Create the lookup of the values of an expression in the value of an indexed variable.
     */
    public IndexedLookupExpression(VariableReference base, Expression lookup, AtomicComparer comparer) {
        // The variable is only inspected: its value is read straight from the binding rather than
        // by evaluating this operand.
        baseOp = new Operand(this, base, OperandRole.INSPECT);
        lookupOp = new Operand(this, lookup, OperandRole.ABSORB);
        this.comparer = comparer;
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(baseOp, lookupOp);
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
        // The copied base is cast back because effectiveBooleanValue reads the binding of a
        // variable reference.
        return new IndexedLookupExpression((VariableReference) baseOp.getChildExpression().copy(rebindings),
                lookupOp.getChildExpression().copy(rebindings), comparer);
    }

    @Override
    public int getImplementationMethod() {
        // The result is a single boolean, produced by evaluateItem rather than by iteration.
        return EVALUATE_METHOD;
    }

    /**
     * Get the result as a boolean item.
     */
    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /**
     * True if a value of the lookup expression matches a value of the indexed variable. A variable
     * value that is not indexed is indexed here for this one evaluation.
     */
    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        Sequence value = ((VariableReference) baseOp.getChildExpression()).getBinding().evaluateVariable(context);
        IndexedValue iv = value instanceof IndexedValue ? (IndexedValue) value : new IndexedValue(value.iterate());
        // The index is named by the comparer, so lookups with the same comparer on the same value
        // share one index. Each item is indexed under itself, and an untyped value also under its
        // number.
        Map<AtomicMatchKey, List<Integer>> index = iv.getIndex(comparer, new IndexedValue.KeyFunction() {
            @Override
            public SequenceIterator keysOf(Item item) throws XPathException {
                return item.iterate();
            }
        }, comparer, true, context);
        List<AtomicMatchKey> keys = new ArrayList<AtomicMatchKey>();
        SequenceIterator iter = lookupOp.getChildExpression().iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            keys.clear();
            IndexedValue.addMatchKeys(item, comparer, true, context, keys);
            for (AtomicMatchKey key : keys) {
                if (index.containsKey(key)) {
                    // The first match settles the result, so the lookup iterator is closed and its
                    // remaining items are never read.
                    iter.close();
                    return true;
                }
            }
        }
        // Also false when the lookup expression or the variable's value is empty.
        return false;
    }

    @Override
    public String getExpressionName() {
        return "indexedLookup";
    }

    /**
     * Write the expression in export form, which PackageLoaderEE reads back: the element
     * indexedLookup with the comparer's collation, and the variable reference and the lookup
     * expression.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("indexedLookup", this);
        out.emitAttribute("comp", comparer.getCollator().getCollationURI());
        baseOp.getChildExpression().export(out);
        lookupOp.getChildExpression().export(out);
        out.endElement();
    }
}
