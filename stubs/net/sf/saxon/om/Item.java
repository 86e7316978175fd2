// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.Collections;

import net.sf.saxon.tree.iter.ListIterator;

public interface Item extends GroundedValue {

    String getStringValue();

    default Item head() {
        return this;
    }

    default SequenceIterator iterate() {
        return new ListIterator(Collections.singletonList(this));
    }
}
