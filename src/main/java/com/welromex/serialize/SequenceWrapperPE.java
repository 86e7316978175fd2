package com.welromex.serialize;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.query.SequenceWrapper;

/**
 * Sequence wrapper of the professional edition, used for the wrap-result-sequence serialization
 * parameter: it wraps each item of the result before passing it on.
 */
public class SequenceWrapperPE extends SequenceWrapper {

    /**
     * Create the wrapper that writes to the given destination.
     */
    public SequenceWrapperPE(Receiver destination) {
        // All wrapping is done by SequenceWrapper; this subclass adds no behaviour of its own.
        super(destination);
    }
}
