// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;

public interface GroundedValue extends Sequence {

    UnfailingIterator iterate();

    default Item head() {
        return iterate().next();
    }

    default int getLength() {
        int n = 0;
        for (UnfailingIterator it = iterate(); it.next() != null; ) {
            n++;
        }
        return n;
    }

    default String getStringValue() throws XPathException {
        UnfailingIterator iter = iterate();
        Item first = iter.next();
        if (first != null && iter.next() != null) {
            throw new XPathException("A sequence of more than one item has no string value", "XPTY0004");
        }
        return first == null ? "" : first.getStringValue();
    }
}
