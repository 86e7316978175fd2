// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.util.Collections;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

public class EmptySequence implements GroundedValue {

    private static final EmptySequence THE_INSTANCE = new EmptySequence();

    public static EmptySequence getInstance() {
        return THE_INSTANCE;
    }

    public UnfailingIterator iterate() {
        return new ListIterator(Collections.emptyList());
    }
}
