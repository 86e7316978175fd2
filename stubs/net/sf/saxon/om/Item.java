// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.Collections;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

public interface Item extends GroundedValue {

    String getStringValue();

    default CharSequence getStringValueCS() {
        return getStringValue();
    }

    default Item head() {
        return this;
    }

    default UnfailingIterator iterate() {
        return new ListIterator(Collections.singletonList(this));
    }

    default int getLength() {
        return 1;
    }
}
