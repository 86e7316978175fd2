package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A watch observes a streamed document for a WatchManager. The manager asks it of each node of
 * the stream whether it selects the node; a selected parent node is announced at its start and
 * its end, a selected leaf node is passed as an item.
 */

public interface Watch {

    /**
     * Prepare the watch; the terminator lets it end the reading of the stream early.
     */

    void open(Terminator terminator) throws XPathException;

    /**
     * Set the node beneath which the watch selects (null: the whole document).
     */

    void setAnchorNode(FleetingParentNode anchor);

    /**
     * Ask whether the watch selects a node of the stream.
     */

    boolean matches(FleetingNode node) throws XPathException;

    /**
     * Announce the start of a selected document or element node. Returns a Receiver to be sent
     * the node's events and those of its content, or null.
     */

    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Announce the end of the selected parent node that started last.
     */

    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * Pass a selected leaf node (or another item) to the watch.
     */

    void processItem(Item item) throws XPathException;

    /**
     * Finish the watch: nothing more will be selected.
     */

    void close() throws XPathException;
}
