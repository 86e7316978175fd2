package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * The inverted (push, event-driven) form of a streamable expression: a pattern selecting the
 * streamed nodes the expression reaches, and the action that evaluates the rest of it, as a
 * Trigger. Streaming is far larger than its callers; this is its smallest working form: the one
 * downward path of the expression that reads the stream (found through the operands that keep the
 * focus) becomes the pattern; each node it selects is built as a small tree from its events as it
 * passes, and when the watch closes, the expression is evaluated with the path replaced by the
 * nodes built. Memory grows with the selected subtrees, not with the whole document.
 */

public class Inversion {

    private final Expression body;
    private final Operand streamedOperand;
    private final Expression streamed;
    private final Pattern selection;

    /**
     * Invert an expression whose context item (or streamed first parameter) is the streamed node.
     */

    protected Inversion(Expression body) {
        this.body = body;
        Pattern p = StreamingPatternMaker.makeStreamingPattern(body, null, null);
        streamedOperand = p == null ? findStreamedOperand(body) : null;
        streamed = p != null ? body : streamedOperand == null ? null : streamedOperand.getChildExpression();
        selection = p != null ? p : streamed == null ? new AnchorPattern()
                : StreamingPatternMaker.makeStreamingPattern(streamed, null, null);
    }

    /**
     * Invert a streamable expression; forGrouping is true when the inversion serves the groups of
     * xsl:for-each-group.
     */

    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        return new Inversion(exp);
    }

    private static Operand findStreamedOperand(Expression exp) {
        for (Operand o : exp.operands()) {
            if (o.hasSameFocus()) {
                Operand found = StreamingPatternMaker.makeStreamingPattern(o.getChildExpression(), null, null) != null
                        ? o : findStreamedOperand(o.getChildExpression());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Make the trigger that evaluates the inverted expression in a context, registering any
     * further watches with the manager and sending its results to the feed.
     */

    public Trigger getWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new Trigger(selection, new InvertedAction(out, context), context);
    }

    /**
     * The action of the trigger: it builds each selected node from its events, and evaluates the
     * expression over the nodes built when it is closed.
     */

    private class InvertedAction extends ItemFeed {

        private final List<Item> selected = new ArrayList<Item>();
        private final Stack<LinkedTreeBuilder> builders = new Stack<LinkedTreeBuilder>();
        private final Stack<Boolean> documents = new Stack<Boolean>();

        InvertedAction(Feed out, XPathContext context) {
            super(body, out, context);
        }

        public void processItem(Item item) {
            selected.add(item);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
            if (streamed == null) {
                return null;
            }
            builders.push(new LinkedTreeBuilder(getPipelineConfiguration()));
            documents.push(node.getNodeKind() == Type.DOCUMENT);
            return builders.peek();
        }

        @Override
        public void endSelectedParentNode(Location locationId) {
            if (streamed == null) {
                return;
            }
            NodeInfo root = builders.pop().getTreeInfo().getRootNode();
            selected.add(documents.pop() ? root : root.iterateAxis(AxisInfo.CHILD).next());
        }

        @Override
        public void close() throws XPathException {
            GroundedValue nodes = SequenceExtent.makeSequenceExtent(selected);
            GroundedValue result;
            if (streamed == body) {
                result = nodes;
            } else if (streamedOperand == null) {
                result = SequenceExtent.makeSequenceExtent(body.iterate(getContext()));
            } else {
                streamedOperand.setChildExpression(Literal.makeLiteral(nodes));
                try {
                    result = SequenceExtent.makeSequenceExtent(body.iterate(getContext()));
                } finally {
                    streamedOperand.setChildExpression(streamed);
                }
            }
            processItems(result.iterate(), getResult());
            super.close();
        }
    }
}
