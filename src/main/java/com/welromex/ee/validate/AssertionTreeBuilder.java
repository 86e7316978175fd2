package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * In XSD 1.1 validation, builds the subtrees on which assertions are evaluated (optionally with
 * comments). Assertions need an XPath engine, which this build does not have, so events are only
 * passed on.
 */
public class AssertionTreeBuilder extends ProxyReceiver {

    /**
     * Create a builder passing events to a receiver; no tree is built, so retainComments is unused
     */
    public AssertionTreeBuilder(Receiver next, boolean retainComments) {
        // Events go to the next receiver unchanged. No subtree is kept, so memory does not grow
        // with the document.
        super(next);
    }
}
