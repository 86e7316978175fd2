// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class ListIterator implements SequenceIterator {

    private final Iterator<? extends Item> base;

    public ListIterator(List<? extends Item> list) {
        base = list.iterator();
    }

    public Item next() {
        return base.hasNext() ? base.next() : null;
    }
}
