package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.z.IntHashMap;

/**
 * Class DocumentSorterAdjunct provides a streaming implementation of a DocumentSorter expression applied to
 * nodes of the streamed document. Essentially, it ensures that where a node and its descendants are matched,
 * the node is output first, followed by its descendants
 */

public class DocumentSorterAdjunct extends TransmissionAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        DocumentSorter exp = (DocumentSorter)getExpression();
        PostureAndSweep ps = Streamability.getStreamability(exp.getBaseExpression(), contextInfo, reasons);
        // Motionless base expressions and the listed postures are accepted as they are; any other
        // consuming posture would require sorting nodes into document order, which a single
        // forward pass cannot do.
        if (ps.getSweep() != Sweep.MOTIONLESS &&
            ps.getPosture() != Posture.GROUNDED && ps.getPosture() != Posture.CLIMBING &&
                ps.getPosture() != Posture.STRIDING && ps.getPosture() != Posture.CRAWLING) {
            if (reasons != null) {
                reasons.add("Expression " + exp.getBaseExpression().toShortString() +
                        " requires sorting nodes into document order");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else {
            return ps;
        }
    }


    /**
     * Get the equivalent streaming pattern, if there is one
     *
     * @param config used to acquire data item type predicates
     * @return the equivalent pattern, or null if there is none
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return Streamability.toStreamingPattern(((DocumentSorter) getExpression()).getBaseExpression(), config);
    }

    /**
     * Build a feed that delivers the items of the base expression in document order
     * @param watchManager the watch manager responsible for the event
     * @param out the receiver to which the results are to be written
     * @param context the XPath context at the time the watch is reigstered
     * @return the Feed action required
     * @throws XPathException
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // A striding base expression gets the sorter that passes streamed nodes straight through;
        // every other posture gets the feed that reorders ancestors ahead of their descendants.
        if (Streamability.getPosture(((DocumentSorter) getExpression()).getBaseExpression()) == Posture.STRIDING) {
            return new MixedPostureSorter(out, context);
        } else {
            return new AncestorArrangingFeed(out, context);
        }

    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0, the base expression, gets the sorting feed; other arguments use the
        // inherited behaviour.
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    /**
     * Feed for use when the base expression does not have posture STRIDING. Nodes are stacked
     * while each new node is an ancestor-or-self of the node on top of the stack; when a node
     * arrives that is not, the stack is flushed, so that ancestors are output before their
     * descendants. A node that was the last one output at its depth is not output again.
     */

    private static class AncestorArrangingFeed extends ItemFeed {
        public IntHashMap<NodeInfo> mostRecentAtDepth = new IntHashMap<NodeInfo>();
        public Stack<NodeInfo> stack = new Stack<NodeInfo>();

        public AncestorArrangingFeed(Feed out, XPathContext context) {
            super(out, context);
        }

        @Override
        public void processItem(Item item) throws XPathException {
            NodeInfo node = (NodeInfo) item;
            // A node that is not an ancestor-or-self of the top of the stack starts a new chain,
            // so the current chain is flushed first.
            if (stack.isEmpty() || !Navigator.isAncestorOrSelf(node, stack.peek())) {
                // Popping outputs the most recently pushed node first, so an ancestor that arrives
                // after its descendant is output before that descendant.
                flush();
                // A fresh stack is created after the flush, though flush() has already left the
                // old one empty.
                stack = new Stack<NodeInfo>();
            }
            stack.push(node);
        }

        @Override
        public void close() throws XPathException {
            flush();
            super.close();
        }

        private void flush() throws XPathException {
            Feed out = getResult();
            while (!stack.isEmpty()) {
                NodeInfo n = stack.pop();
                int depth = depthOfNode(n);
                NodeInfo prev = mostRecentAtDepth.get(depth);
                // Nodes are compared by identity; a node that was the last one output at its depth
                // is skipped, which removes duplicates when the same node arrives again.
                if (prev == null || prev != n) {
                    out.processItem(n);
                    mostRecentAtDepth.put(depth, n);
                }
            }
        }

        /**
         * Depth counts parent steps up to the root; for example, a child of a document node has
         * depth 1, and a node with no parent has depth 0.
         */
        private int depthOfNode(NodeInfo n) {
            int depth = 0;
            while (true) {
                n = n.getParent();
                if (n == null) {
                    return depth;
                }
                depth++;
            }
        }
    }

    /**
     * Feed for use when the base operand has posture STRIDING. It buffers grounded items
     * encountered (which are assumed to be a small minority) and outputs them in document
     * order when the feed is closed. It outputs all non-grounded items as soon as they are
     * received.
     */

    private static class MixedPostureSorter extends ItemFeed {
        public List<Item> groundedItems = new ArrayList<Item>();

        public MixedPostureSorter(Feed out, XPathContext context) {
            super(out, context);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location id) throws XPathException {
            return getResult().startSelectedParentNode(node, id);
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // Fleeting nodes come from the live stream and must be passed on immediately; anything
            // else is held back and sorted at close.
            if (item instanceof FleetingNode) {
                getResult().processItem(item);
            } else {
                groundedItems.add(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location id) throws XPathException {
            getResult().endSelectedParentNode(id);
        }

        @Override
        public void close() throws XPathException {
            // The held items are sorted by global document order and only then emitted, so they
            // all follow the streamed items.
            SequenceIterator grounded = new ListIterator(groundedItems);
            SequenceIterator sorted = new DocumentOrderIterator(grounded, GlobalOrderComparer.getInstance());
            Item item;
            while ((item = sorted.next()) != null) {
                getResult().processItem(item);
            }
            super.close();
        }
    }
}
