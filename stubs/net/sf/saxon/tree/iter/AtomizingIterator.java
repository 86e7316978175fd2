// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class AtomizingIterator implements SequenceIterator {

    private final SequenceIterator base;

    public AtomizingIterator(SequenceIterator base) {
        this.base = base;
    }

    public Item next() throws XPathException {
        Item item = base.next();
        if (item == null || item instanceof AtomicValue) {
            return item;
        }
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("Cannot atomize an item that is neither a node nor an atomic value", "FOTY0013");
        }
        // Every node gives an untypedAtomic of its string value here, ignoring any type
        // annotation; Saxon atomizes a node to its typed value.
        return new UntypedAtomicValue(item.getStringValue());
    }

    public void close() {
        base.close();
    }
}
