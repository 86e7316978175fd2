// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface SequenceIterator {

    Item next() throws XPathException;

    default void close() {
    }
}
