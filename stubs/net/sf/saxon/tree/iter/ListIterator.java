// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import java.util.Iterator;
import java.util.List;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.Item;

public class ListIterator implements UnfailingIterator, LastPositionFinder {

    private final Iterator<? extends Item> base;
    private final int length;

    public ListIterator(List<? extends Item> list) {
        base = list.iterator();
        length = list.size();
    }

    public Item next() {
        return base.hasNext() ? base.next() : null;
    }

    public int getLength() {
        return length;
    }
}
