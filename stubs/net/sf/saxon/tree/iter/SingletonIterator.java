// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class SingletonIterator implements SequenceIterator {

    private Item item;

    private SingletonIterator(Item item) {
        this.item = item;
    }

    public static SingletonIterator makeIterator(Item item) {
        return new SingletonIterator(item);
    }

    public Item next() {
        Item next = item;
        item = null;
        return next;
    }
}
