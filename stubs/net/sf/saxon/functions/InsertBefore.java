// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;

public class InsertBefore extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        int position = (int) ((NumericValue) arguments[1].head()).getDoubleValue();
        return SequenceExtent.makeSequenceExtent(new InsertIterator(arguments[0].iterate(), arguments[2].iterate(), position));
    }

    public static class InsertIterator implements SequenceIterator {

        private final SequenceIterator base;
        private final SequenceIterator insert;
        private final int insertPosition;
        private int position;
        private boolean inserting;

        public InsertIterator(SequenceIterator base, SequenceIterator insert, int insertPosition) {
            this.base = base;
            this.insert = insert;
            this.insertPosition = Math.max(insertPosition, 1);
        }

        public Item next() throws XPathException {
            if (++position == insertPosition) {
                inserting = true;
            }
            if (inserting) {
                Item item = insert.next();
                if (item != null) {
                    return item;
                }
                inserting = false;
            }
            Item item = base.next();
            return item != null ? item : position <= insertPosition ? insert.next() : null;
        }

        public void close() {
            base.close();
            insert.close();
        }
    }
}
