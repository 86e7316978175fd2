package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Base of the feeds that evaluate an expression (or part of one) over what a streamed selection
 * delivers, in a dynamic context, and pass their results to a result feed. Opening and closing
 * pass on to the result feed; by default a selected parent node is taken as an item at its start.
 */

public abstract class ItemFeed implements Feed {

    private final Expression expression;
    private final Feed result;
    private final XPathContext context;

    /**
     * Create the feed for an expression, writing to a result feed, in a dynamic context.
     */

    public ItemFeed(Expression expression, Feed result, XPathContext context) {
        this.expression = expression;
        this.result = result;
        this.context = context;
    }

    /**
     * Open the result feed.
     */

    public void open(Terminator terminator) throws XPathException {
        result.open(terminator);
    }

    /**
     * Take the node as an item (its content is not needed) and ask for no events.
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        processItem(node);
        return null;
    }

    /**
     * Nothing is left to do at the end of a node taken as an item.
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    /**
     * Close the result feed.
     */

    public void close() throws XPathException {
        result.close();
    }
}
