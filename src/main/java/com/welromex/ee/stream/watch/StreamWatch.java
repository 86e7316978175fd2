package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The watch that evaluates an inverted expression (a streamed query, the body of a stream
 * instruction, the rows of a merge source) over the streamed document; its results go to the
 * current receiver of the context it is given.
 */

public class StreamWatch implements Watch {

    private final Trigger trigger;

    /**
     * Create the watch for an inversion, registering any further watches it needs with the
     * manager, and evaluating in the given context.
     */

    public StreamWatch(Inversion inversion, WatchManager watchManager, XPathContextMajor context) throws XPathException {
        // The context's receiver is taken once, here. Results go to that receiver even if the
        // context later has another one.
        trigger = inversion.getWatch(watchManager, new DecomposingFeed(context.getReceiver()), context);
    }

    /**
     * Open the trigger of the inverted expression.
     */
    public void open(Terminator terminator) throws XPathException {
        // The terminator passes down through the trigger to its chain of feeds, so that any of
        // them can end the stream.
        trigger.open(terminator);
    }

    /**
     * Anchor the trigger.
     */
    public void setAnchorNode(FleetingParentNode anchor) {
        trigger.setAnchorNode(anchor);
    }

    /**
     * Ask the trigger whether it selects the node.
     */
    public boolean matches(FleetingNode node) throws XPathException {
        return trigger.matches(node);
    }

    /**
     * Pass the start of a selected node to the trigger.
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        return trigger.startSelectedParentNode(node, locationId);
    }

    /**
     * Pass the end of a selected node to the trigger.
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
        trigger.endSelectedParentNode(locationId);
    }

    /**
     * Pass a selected item to the trigger.
     */
    public void processItem(Item item) throws XPathException {
        trigger.processItem(item);
    }

    /**
     * Close the trigger.
     */
    public void close() throws XPathException {
        trigger.close();
    }
}
