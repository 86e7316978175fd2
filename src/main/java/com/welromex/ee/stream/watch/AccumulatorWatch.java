package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A watch that computes the values of one accumulator while a document streams. It sees every
 * node: at a node's start it applies the accumulator's rules for the way down, at its end those
 * for the way up, and it keeps the values that accumulator-before and accumulator-after read.
 * Streaming is far larger than its callers: in this smallest form, which no streaming job here
 * uses with accumulators, the rules are not evaluated and opening the watch is refused.
 */

public class AccumulatorWatch implements Watch {

    /**
     * Create the watch for an accumulator.
     */

    public AccumulatorWatch(Accumulator accumulator) {
    }

    /**
     * Compute the accumulator's initial value.
     */

    public void open(Terminator terminator) throws XPathException {
        throw new UnsupportedOperationException("accumulator rules");
    }

    /**
     * The watch sees the whole document, whatever the anchor.
     */

    public void setAnchorNode(FleetingParentNode anchor) {
    }

    /**
     * Every node may change the value of the accumulator.
     */

    public boolean matches(FleetingNode node) {
        return true;
    }

    /**
     * Apply the rules for the way down to the node; no events are needed.
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        throw new UnsupportedOperationException("accumulator rules");
    }

    /**
     * Apply the rules for the way up to the node that ends.
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
        throw new UnsupportedOperationException("accumulator rules");
    }

    /**
     * Apply the rules for both ways to a leaf node.
     */

    public void processItem(Item item) throws XPathException {
        throw new UnsupportedOperationException("accumulator rules");
    }

    /**
     * Nothing remains to compute at the end of the document.
     */

    public void close() {
    }
}
