// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ListIterator;

public class SequenceExtent implements GroundedValue {

    private final List<? extends Item> items;

    public SequenceExtent(List<? extends Item> items) {
        this.items = items;
    }

    public SequenceIterator iterate() {
        return new ListIterator(items);
    }
}
