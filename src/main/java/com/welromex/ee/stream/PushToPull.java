package com.welromex.ee.stream;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * Turns a producer that pushes items to the context's receiver into a pull iterator. The producer
 * runs only when the first item is pulled. Smallest working form: it runs to its end in the same
 * thread, into a buffer, from which the items are then pulled.
 */

public class PushToPull {

    private final Pusher pusher;
    private final XPathContext context;

    /**
     * A producer of items, written to the receiver of the context it is given.
     */

    public interface Pusher {

        /**
         * Push the items to the receiver of the context.
         */

        void push(XPathContext context) throws XPathException;
    }

    /**
     * Create the adapter for a producer, to run in a new context made from the given one.
     */

    public PushToPull(Pusher pusher, XPathContext context) {
        this.pusher = pusher;
        this.context = context;
    }

    /**
     * Get the iterator over the items the producer pushes.
     */

    public SequenceIterator getIterator() {
        return new SequenceIterator() {
            private SequenceIterator buffer;

            public Item next() throws XPathException {
                // The producer runs only on the first call of next(), not when the iterator is
                // made. Later calls just read the buffer. If push throws, buffer stays null, so
                // the next call runs the producer again from the start.
                if (buffer == null) {
                    // The receiver is set on a new context, so the caller's context keeps its own
                    // receiver.
                    XPathContextMajor c2 = context.newContext();
                    SequenceOutputter out = new SequenceOutputter(context.getController().makePipelineConfiguration());
                    c2.setReceiver(out);
                    pusher.push(c2);
                    // Every pushed item is held in memory before the first one is returned.
                    buffer = new ListIterator(out.getList());
                }
                return buffer.next();
            }
        };
    }
}
