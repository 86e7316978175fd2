package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * A watch that computes the values of one accumulator while a document streams. It sees every
 * node: at a node's start it applies the accumulator's rules for the way down, at its end those
 * for the way up, and it keeps the values that accumulator-before and accumulator-after read.
 * Streaming is far larger than its callers; in this smallest form the values of every node seen
 * are kept until the watch is dropped.
 */

public class AccumulatorWatch implements Watch {

    private final Accumulator accumulator;
    private final XPathContext context;
    /**
     * This is the running value. It must be set in open before the first node is seen, and each
     * rule takes it as input and replaces it.
     */
    private Sequence value;
    /**
     * Each node that starts is pushed here, so each end is paired with the node that started last.
     */
    private final Stack<NodeInfo> openNodes = new Stack<NodeInfo>();
    /**
     * These maps are keyed by object identity, so distinct node objects never share an entry,
     * whatever equals says.
     */
    private final Map<NodeInfo, Sequence> before = new IdentityHashMap<NodeInfo, Sequence>();
    private final Map<NodeInfo, Sequence> after = new IdentityHashMap<NodeInfo, Sequence>();

    /**
     * Create the watch for an accumulator, whose rules are evaluated in the given context.
     */

    public AccumulatorWatch(Accumulator accumulator, XPathContext context) {
        this.accumulator = accumulator;
        this.context = context;
    }

    /**
     * Get the value of the accumulator before (or after) the descent into a node seen so far.
     */

    public Sequence getValue(NodeInfo node, boolean postDescent) {
        // Returns null for a node the watch has not yet reached in that direction.
        return (postDescent ? after : before).get(node);
    }

    /**
     * Compute the accumulator's initial value.
     */

    public void open(Terminator terminator) throws XPathException {
        value = accumulator.evaluateInitialValue(context);
    }

    /**
     * The watch sees the whole document, whatever the anchor.
     */

    public void setAnchorNode(FleetingParentNode anchor) {
    }

    /**
     * Every node may change the value of the accumulator.
     */

    public boolean matches(FleetingNode node) {
        return true;
    }

    /**
     * Apply the rules for the way down to the node; no events are needed.
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        down(node);
        openNodes.push(node);
        return null;
    }

    /**
     * Apply the rules for the way up to the node that ends.
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
        up(openNodes.pop());
    }

    /**
     * Apply the rules for both ways to a leaf node.
     */

    public void processItem(Item item) throws XPathException {
        // A leaf node has no content, so the rules for the way down and the way up follow one
        // another at once.
        down((NodeInfo) item);
        up((NodeInfo) item);
    }

    private void down(NodeInfo node) throws XPathException {
        value = accumulator.applyRules(node, false, value, context);
        // Before the put, value holds the result of the rules for the way down; a node's value
        // before its descent includes them.
        before.put(node, value);
    }

    private void up(NodeInfo node) throws XPathException {
        value = accumulator.applyRules(node, true, value, context);
        after.put(node, value);
    }

    /**
     * Nothing remains to compute at the end of the document.
     */

    public void close() {
    }
}
