// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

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
}
