// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

public class SequenceExtent implements GroundedValue {

    private final List<? extends Item> items;

    public SequenceExtent(List<? extends Item> items) {
        this.items = items;
    }

    public static GroundedValue makeSequenceExtent(List<? extends Item> items) {
        return new SequenceExtent(items);
    }

    public static GroundedValue makeSequenceExtent(SequenceIterator iterator) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        for (Item item = iterator.next(); item != null; item = iterator.next()) {
            items.add(item);
        }
        return new SequenceExtent(items);
    }

    public UnfailingIterator iterate() {
        return new ListIterator(items);
    }
}
