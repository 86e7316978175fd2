package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A watch that selects the nodes matching a pattern and hands each of them to its action, a Feed.
 */

public class Trigger implements Watch {

    private final Pattern selection;
    private final Feed action;
    private final XPathContext context;
    /**
     * This is null until setAnchorNode is called. While it is null, the pattern is matched from
     * the root of the document.
     */
    private FleetingParentNode anchor;

    /**
     * Create a trigger that passes the nodes matching the pattern (tested in the given context)
     * to the action.
     */

    public Trigger(Pattern selection, Feed action, XPathContext context) {
        this.selection = selection;
        this.action = action;
        this.context = context;
    }

    /**
     * Get the pattern selecting the nodes.
     */

    public Pattern getSelection() {
        return selection;
    }

    /**
     * Get the action the selected nodes are passed to.
     */

    public Feed getAction() {
        return action;
    }

    /**
     * Set the node beneath which the pattern matches (null: the root of the document).
     */

    public void setAnchorNode(FleetingParentNode anchor) {
        this.anchor = anchor;
    }

    /**
     * Open the action.
     */

    public void open(Terminator terminator) throws XPathException {
        // The action gets the same terminator, so that it or the feeds after it can end the
        // reading early.
        action.open(terminator);
    }

    /**
     * Test the node against the pattern, beneath the anchor.
     */

    public boolean matches(FleetingNode node) throws XPathException {
        // Matching is relative to the anchor, so the same pattern selects different nodes under
        // different anchors.
        return selection.matchesBeneathAnchor(node, anchor, context);
    }

    /**
     * Pass the start of a selected parent node to the action.
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Whatever receiver the action returns, or null, decides whether the node's events are
        // sent on.
        return action.startSelectedParentNode(node, locationId);
    }

    /**
     * Pass the end of a selected parent node to the action.
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
        action.endSelectedParentNode(locationId);
    }

    /**
     * Pass a selected item to the action.
     */

    public void processItem(Item item) throws XPathException {
        action.processItem(item);
    }

    /**
     * Close the action.
     */

    public void close() throws XPathException {
        action.close();
    }
}
