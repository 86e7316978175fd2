// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface Sequence {

    SequenceIterator iterate() throws XPathException;

    default Item head() throws XPathException {
        return iterate().next();
    }
}
