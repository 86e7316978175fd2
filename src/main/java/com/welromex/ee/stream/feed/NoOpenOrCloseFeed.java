package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Passes everything on to a feed that others share, except opening and closing, so that a watch
 * cannot open or close the shared feed.
 */

public class NoOpenOrCloseFeed extends ItemFeed {

    /**
     * Wrap the shared feed.
     */

    public NoOpenOrCloseFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    /**
     * The shared feed is already open.
     */
    public void open(Terminator terminator) {
    }

    /**
     * Pass the item on.
     */
    public void processItem(Item item) throws XPathException {
        getResult().processItem(item);
    }

    /**
     * Pass the start of the node on.
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Passes on the result feed's receiver, which replaces ItemFeed's default of taking the
        // node as an item.
        return getResult().startSelectedParentNode(node, locationId);
    }

    /**
     * Pass the end of the node on.
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
        getResult().endSelectedParentNode(locationId);
    }

    /**
     * The shared feed stays open for its owner.
     */
    public void close() {
    }
}
