// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;

public class ArrayIterator implements UnfailingIterator {

    private final Item[] items;
    private int index;

    public ArrayIterator(Item[] items) {
        this.items = items;
    }

    public Item next() {
        return index < items.length ? items[index++] : null;
    }
}
