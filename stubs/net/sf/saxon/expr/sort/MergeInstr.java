// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;

public class MergeInstr extends Expression {

    private final MergeSource[] mergeSources;

    public MergeInstr(MergeSource... mergeSources) {
        this.mergeSources = mergeSources;
    }

    public MergeSource[] getMergeSources() {
        return mergeSources;
    }

    public static class MergeSource {
        public Object invertedAction;
        public boolean streamable = true;
        public int validation;
        public SchemaType schemaType;
        public Set<? extends Accumulator> accumulators;
        public String baseURI;
        public Location location;
        private final Expression forEachSource;
        private Expression rowSelect;
        private final Expression[] mergeKeys;

        public MergeSource(Expression forEachSource, Expression rowSelect, Expression... mergeKeys) {
            this.forEachSource = forEachSource;
            this.rowSelect = rowSelect;
            this.mergeKeys = mergeKeys;
        }

        public Expression getForEachSource() {
            return forEachSource;
        }

        public Expression getRowSelect() {
            return rowSelect;
        }

        public void setRowSelect(Expression rowSelect) {
            this.rowSelect = rowSelect;
        }
    }

    public static class MergeKeyMappingFunction implements ContextMappingFunction {

        private final MergeSource ms;

        public MergeKeyMappingFunction(XPathContext context, MergeSource ms) {
            this.ms = ms;
        }

        public SequenceIterator map(XPathContext context) throws XPathException {
            List<AtomicValue> keys = new ArrayList<AtomicValue>();
            for (Expression key : ms.mergeKeys) {
                keys.add((AtomicValue) key.evaluateItem(context));
            }
            Item row = context.getContextItem();
            return new ObjectValue<ItemWithMergeKeys>(new ItemWithMergeKeys(row, keys)).iterate();
        }
    }
}
