package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed takes what a streamed selection delivers, in document order: whole items, or a parent
 * node (document or element) whose content then arrives as parse events. Watches drive feeds,
 * and feeds pass their results on to further feeds.
 */

public interface Feed {

    /**
     * Prepare for the first item; the terminator lets the feed end the reading of the stream
     * early.
     */

    void open(Terminator terminator) throws XPathException;

    /**
     * Take one selected item: an atomic value, a grounded node, or a streamed leaf node.
     */

    void processItem(Item item) throws XPathException;

    /**
     * Take a selected document or element node at its start. Returns a Receiver that is then sent
     * the node's own events and those of its content, or null if the feed needs none.
     */

    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Mark the end of the selected parent node that started last.
     */

    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * Mark the end of the selection.
     */

    void close() throws XPathException;

    /**
     * Get a receiver through which items can be pushed into the feed.
     */

    SequenceReceiver getReceiver();
}
