// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ItemMappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final ItemMappingFunction action;

    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        this.base = base;
        this.action = action;
    }

    /**
     * The oneToOne flag is dropped in this stub; Saxon keeps it.
     */
    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action, boolean oneToOne) {
        this(base, action);
    }

    public Item next() throws XPathException {
        for (Item item = base.next(); item != null; item = base.next()) {
            Item mapped = action.mapItem(item);
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }
}
