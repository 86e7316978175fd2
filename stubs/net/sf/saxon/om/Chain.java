// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.tree.iter.UnfailingIterator;

public class Chain implements GroundedValue {

    private final List<GroundedValue> children;

    public Chain(List<GroundedValue> children) {
        this.children = children;
    }

    public void append(Item item) {
        children.add(item);
    }

    public UnfailingIterator iterate() {
        Iterator<GroundedValue> parts = children.iterator();
        return new UnfailingIterator() {
            private UnfailingIterator current;

            public Item next() {
                Item item = current == null ? null : current.next();
                while (item == null && parts.hasNext()) {
                    current = parts.next().iterate();
                    item = current.next();
                }
                return item;
            }
        };
    }
}
