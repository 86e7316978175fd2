// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class ManualIterator implements FocusIterator, LastPositionFinder {

    private Item item;
    private int position;
    private LastPositionFinder lastPositionFinder;

    public ManualIterator(Item item, int position) {
        this.item = item;
        this.position = position;
    }

    public ManualIterator() {
    }

    public void setContextItem(Item item) {
        this.item = item;
    }

    public void incrementPosition() {
        position++;
    }

    public void setLastPositionFinder(LastPositionFinder finder) {
        lastPositionFinder = finder;
    }

    public Item next() {
        return null;
    }

    public Item current() {
        return item;
    }

    public int position() {
        return position;
    }

    public int getLength() throws XPathException {
        if (lastPositionFinder == null) {
            throw new XPathException("The context size is not known", "XPDY0002");
        }
        return lastPositionFinder.getLength();
    }
}
