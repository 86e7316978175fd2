package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The last feed of a chain: it turns what it is fed into events on a SequenceReceiver, the
 * output of the instruction or query that streams. Items are appended whole; a selected parent
 * node is copied by passing its events on. The receiver belongs to the caller, who opens and
 * closes it.
 */

public class DecomposingFeed implements Feed {

    /**
     * The receiver is not opened or closed here; its owner does both, around the whole selection.
     */
    private final SequenceReceiver out;

    /**
     * Create the feed writing to the given receiver.
     */

    public DecomposingFeed(SequenceReceiver out) {
        this.out = out;
    }

    /**
     * Nothing to prepare: the receiver is already open.
     */

    public void open(Terminator terminator) {
    }

    /**
     * Append the item to the receiver.
     */

    public void processItem(Item item) throws XPathException {
        out.append(item);
    }

    /**
     * Ask for the node's events, which go straight to the receiver.
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
        // The node's start event, its content and its end event all go straight to the receiver,
        // which copies the node to the output.
        return out;
    }

    /**
     * The node's end event has already reached the receiver.
     */

    public void endSelectedParentNode(Location locationId) {
    }

    /**
     * Get the receiver the feed writes to.
     */

    public SequenceReceiver getReceiver() {
        return out;
    }

    /**
     * Nothing to close: the receiver stays open for its owner.
     */

    public void close() {
    }
}
