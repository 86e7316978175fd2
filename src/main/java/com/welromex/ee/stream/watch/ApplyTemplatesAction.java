package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * The action that applies the template rules of a mode to the streamed nodes it is given, found
 * through the mode's rule search. For a document or element node it registers with the watch
 * manager, anchored at the node, the watch of the rule's inverted body, which evaluates it over the
 * node's content; with no rule, the built-in rule applies the templates to the node's children.
 * Another item is evaluated by its rule's body, or copied when there is none. Results go to the
 * result feed.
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
        // The mode must be set before any item arrives, and its actor must be a SimpleMode.
        Rule rule = ((SimpleMode) mode.getActor()).getRule(item, getContext());
        Expression body = rule == null ? null : ((TemplateRule) rule.getAction()).getBody();
        XPathContextMajor c = getContext().newContext();
        // Makes the item the context item at position 1 while the body or copy runs.
        c.setCurrentIterator(new ManualIterator(item, 1));
        if (!(item instanceof FleetingParentNode)) {
            if (body == null) {
                // With no rule for an atomic value or a leaf node, the item is passed on
                // unchanged.
                getResult().processItem(item);
            } else {
                processItems(body.iterate(c), getResult());
            }
            return;
        }
        // This wrapper stops the watch, which ends with the node, from opening or closing the
        // shared result feed.
        Feed out = new NoOpenOrCloseFeed(getResult(), c);
        Watch watch;
        if (body == null) {
            ApplyTemplatesAction children = new ApplyTemplatesAction(null, out, c);
            children.setMode(mode);
            children.setWatchManager(watchManager);
            // This is the built-in rule. It selects any node whose parent is the anchor, which
            // means the node's children. The templates are applied to them through a new action
            // that uses the same mode and manager.
            watch = new Trigger(new AncestorQualifiedPattern(new NodeTestPattern(AnyNodeTest.getInstance()),
                    new AnchorPattern(), AxisInfo.PARENT), children, c);
        } else {
            watch = Inversion.invertExpression(body, false).getWatch(watchManager, out, c);
        }
        // The anchor is set before the watch is registered, so that its first test already matches
        // beneath this node.
        watch.setAnchorNode((FleetingParentNode) item);
        watchManager.addWatch(watch, true);
    }
}
