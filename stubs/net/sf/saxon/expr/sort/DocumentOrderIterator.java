// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class DocumentOrderIterator implements SequenceIterator {

    private final List<Item> sorted = new ArrayList<Item>();
    private int index;

    public DocumentOrderIterator(SequenceIterator base, Comparator<Item> comparer) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        for (Item item = base.next(); item != null; item = base.next()) {
            items.add(item);
        }
        items.sort(comparer);
        for (Item item : items) {
            if (sorted.isEmpty() || comparer.compare(sorted.get(sorted.size() - 1), item) != 0) {
                sorted.add(item);
            }
        }
    }

    public Item next() {
        return index < sorted.size() ? sorted.get(index++) : null;
    }
}
