// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.trans.XPathException;

public class FocusTrackingIterator implements FocusIterator, LastPositionFinder {

    private final SequenceIterator base;
    private Item current;
    private int position;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    public Item next() throws XPathException {
        current = base.next();
        position = current == null ? -1 : position + 1;
        return current;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public int getLength() throws XPathException {
        if (base instanceof LastPositionFinder) {
            return ((LastPositionFinder) base).getLength();
        }
        // This stub fails here, while Saxon counts the remaining items when the base cannot report
        // its length.
        throw new XPathException("The context size is not known", "XPDY0002");
    }

    public void close() {
        base.close();
    }
}
