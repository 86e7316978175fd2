package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;

/**
 * Base of the feeds that evaluate an expression (or part of one) over what a streamed selection
 * delivers, in a dynamic context, and pass their results to a result feed. Opening and closing
 * pass on to the result feed; by default a selected parent node is taken as an item at its start.
 * A feed that needs the content of a selected node builds a grounded copy of it from its events.
 */

public abstract class ItemFeed implements Feed {

    private final Expression expression;
    private final Feed result;
    private final XPathContext context;
    private Terminator terminator;
    /**
     * Set once passing an item on has raised a dynamic error, and never cleared.
     */
    private boolean failed;
    /**
     * These two stacks grow and shrink together, one entry per copy in progress, so a copy nested
     * in another ends before it.
     */
    private final Stack<LinkedTreeBuilder> builders = new Stack<LinkedTreeBuilder>();
    private final Stack<Boolean> documents = new Stack<Boolean>();

    /**
     * Create the feed for an expression, writing to a result feed, in a dynamic context.
     */

    public ItemFeed(Expression expression, Feed result, XPathContext context) {
        this.expression = expression;
        this.result = result;
        this.context = context;
    }

    /**
     * Create a feed that evaluates no expression of its own.
     */

    public ItemFeed(Feed result, XPathContext context) {
        this(null, result, context);
    }

    /**
     * Get the expression the feed evaluates.
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Get the dynamic context the feed was made in.
     */
    public XPathContext getContext() {
        return context;
    }

    /**
     * Get the feed the results go to.
     */
    public Feed getResult() {
        return result;
    }

    /**
     * Get the terminator the feed was opened with.
     */
    public Terminator getTerminator() {
        return terminator;
    }

    /**
     * Ask whether passing an item on has failed with a dynamic error.
     */
    public boolean hasFailed() {
        return failed;
    }

    /**
     * Get a pipeline configuration of the context's controller.
     */
    public PipelineConfiguration getPipelineConfiguration() {
        // Each call makes a new pipeline configuration.
        return context.getController().makePipelineConfiguration();
    }

    /**
     * Get the receiver of the result feed.
     */
    public SequenceReceiver getReceiver() {
        return result.getReceiver();
    }

    /**
     * Pass each item of a sequence to the target feed; a dynamic error marks the feed as failed.
     */

    public void processItems(SequenceIterator items, Feed target) throws XPathException {
        try {
            for (Item item = items.next(); item != null; item = items.next()) {
                target.processItem(item);
            }
        } catch (XPathException e) {
            // The flag is set before the error is thrown again, so the caller still sees the error
            // and can later ask hasFailed.
            failed = true;
            throw e;
        }
    }

    /**
     * Start a grounded copy of a selected parent node; the returned receiver is to get the node's
     * events.
     */

    protected Receiver startCopy(FleetingParentNode node) {
        builders.push(new LinkedTreeBuilder(getPipelineConfiguration()));
        // Records whether the copied node is a document, which endCopy needs after its events have
        // arrived.
        documents.push(node.getNodeKind() == Type.DOCUMENT);
        return builders.peek();
    }

    /**
     * Finish the copy started last, once the node's events have arrived, and return it.
     */

    protected NodeInfo endCopy() {
        NodeInfo root = builders.pop().getTreeInfo().getRootNode();
        // For a document node the copy is the built root itself; for an element, it is the first
        // child of that root.
        return documents.pop() ? root : root.iterateAxis(AxisInfo.CHILD).next();
    }

    /**
     * Open the result feed.
     */

    public void open(Terminator terminator) throws XPathException {
        this.terminator = terminator;
        result.open(terminator);
    }

    /**
     * Take the node as an item (its content is not needed) and ask for no events.
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Taking the node as an item here means its content is never seen; returning null asks for
        // no events.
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
