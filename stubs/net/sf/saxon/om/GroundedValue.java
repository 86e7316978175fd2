// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface GroundedValue extends Sequence {

    SequenceIterator iterate();

    default String getStringValue() throws XPathException {
        SequenceIterator iter = iterate();
        Item first = iter.next();
        if (first != null && iter.next() != null) {
            throw new XPathException("A sequence of more than one item has no string value", "XPTY0004");
        }
        return first == null ? "" : first.getStringValue();
    }
}
