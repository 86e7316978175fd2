package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The action that applies the template rules of a mode to the streamed nodes it is given: for
 * each node it finds the rule, and registers with the watch manager the watches that evaluate the
 * rule's streamed body over the node's content; the results go to the result feed. Applying
 * rules to streamed nodes comes with the streaming issue (issue 7).
 */

public class ApplyTemplatesAction extends ItemFeed {

    private Component mode;
    private WatchManager watchManager;

    /**
     * Create the action for an xsl:apply-templates instruction (null when templates are applied
     * to the streamed document itself), writing to a result feed.
     */

    public ApplyTemplatesAction(Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
    }

    /**
     * Set the mode (its declaring component) whose template rules apply.
     */

    public void setMode(Component mode) {
        this.mode = mode;
    }

    /**
     * Set the watch manager with which the templates' watches are registered.
     */

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    /**
     * Apply the mode's template rules to the item.
     */

    public void processItem(Item item) throws XPathException {
        throw new UnsupportedOperationException("template rules for streamed nodes");
    }
}
