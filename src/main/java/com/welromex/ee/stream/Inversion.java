package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.TransmissionAdjunct;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.ForEachAction;
import com.welromex.ee.stream.watch.ForEachGroupParallelAction;
import com.welromex.ee.stream.watch.IterateAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * The inverted (push, event-driven) form of a streamable expression: the watch that evaluates it
 * over the streamed nodes, as a Trigger. The part of the expression that reads the stream is found
 * through the operands that keep the focus: an expression with a watch maker (a streamed
 * xsl:for-each, xsl:iterate or xsl:for-each-group over a path, or an expression whose streaming
 * adjunct makes one), or else a downward path. Streaming is far larger than its callers; this is
 * its smallest working form: where that part is not the whole expression, its results (for a
 * path, the nodes it selects, each built as a small tree from its events as it passes) are
 * gathered, and when the watch closes, the expression is evaluated with that part replaced by
 * them. Memory grows with those results, not with the whole document.
 */

public class Inversion {

    /**
     * These fields are fixed at construction and shared by every watch made from this inversion.
     * streamed == body when the whole body is streamed. streamedOperand is non-null only when a
     * proper sub-expression is streamed. streamed is null when nothing is.
     */
    private final Expression body;
    private final Operand streamedOperand;
    private final Expression streamed;
    private final Pattern selection;

    /**
     * Invert an expression whose context item (or streamed first parameter) is the streamed node.
     */

    protected Inversion(Expression body) throws XPathException {
        this.body = body;
        boolean whole = isStreamed(body);
        // The operand search runs only when the body itself is not streamed.
        streamedOperand = whole ? null : findStreamedOperand(body);
        streamed = whole ? body : streamedOperand == null ? null : streamedOperand.getChildExpression();
        Pattern p = streamed == null ? null : StreamingPatternMaker.makeStreamingPattern(streamed, null, null);
        // With no streamed path pattern, AnchorPattern makes the trigger select the anchor node
        // itself.
        selection = p == null ? new AnchorPattern() : p;
    }

    /**
     * Invert a streamable expression; forGrouping is true when the inversion serves the groups of
     * xsl:for-each-group.
     */

    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        return new Inversion(exp);
    }

    private static boolean isStreamed(Expression exp) throws XPathException {
        return StreamingPatternMaker.makeStreamingPattern(exp, null, null) != null || getWatchMaker(exp) != null;
    }

    private static Operand findStreamedOperand(Expression exp) throws XPathException {
        // The search is depth first in operand order, and the first streamed operand found wins.
        // Only operands with the same focus are followed, because any other operand is evaluated
        // with a different context item than the streamed node.
        for (Operand o : exp.operands()) {
            if (o.hasSameFocus()) {
                Operand found = isStreamed(o.getChildExpression()) ? o : findStreamedOperand(o.getChildExpression());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Get the maker of the watch that streams an expression: for xsl:for-each, xsl:iterate and
     * xsl:for-each-group over a path, a trigger on the path feeding the instruction's action
     * (ForEachAction, IterateAction, ForEachGroupParallelAction); otherwise that of the
     * expression's streaming adjunct. Null if there is none.
     */

    public static WatchMaker getWatchMaker(Expression exp) throws XPathException {
        // A path is a context-switching expression, but it is streamed through its pattern rather
        // than through a for-each style action, so it is excluded here.
        if (exp instanceof ContextSwitchingExpression && !(exp instanceof SlashExpression)) {
            Expression select = ((ContextSwitchingExpression) exp).getSelectExpression();
            Pattern pattern = StreamingPatternMaker.makeStreamingPattern(select, null, null);
            return pattern == null ? null : new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, XPathContext context)
                        throws XPathException {
                    // IterateInstr and ForEachGroup are tested first. Any other context-switching
                    // expression falls back to ForEachAction.
                    ForEachAction action = exp instanceof IterateInstr
                            ? new IterateAction(watchManager, exp, out, context)
                            : exp instanceof ForEachGroup
                            ? new ForEachGroupParallelAction(watchManager, (ForEachGroup) exp, out, context)
                            : new ForEachAction(watchManager, exp, out, context);
                    // The action expression is inverted anew for each watch made, so nested
                    // instructions get their own triggers.
                    action.setInversion(invertExpression(((ContextSwitchingExpression) exp).getActionExpression(),
                            exp instanceof ForEachGroup));
                    return new Trigger(pattern, action, context);
                }
            };
        }
        StreamingAdjunct adjunct = Streamability.getAdjunct(exp);
        // Only a TransmissionAdjunct supplies a watch maker. Any other adjunct, or none, yields
        // null.
        return adjunct instanceof TransmissionAdjunct ? ((TransmissionAdjunct) adjunct).getWatchMaker(false) : null;
    }

    /**
     * Make the trigger that evaluates the inverted expression in a context, registering any
     * further watches with the manager and sending its results to the feed.
     */

    public Trigger getWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        WatchMaker maker = streamed == null ? null : getWatchMaker(streamed);
        if (maker == null) {
            // With no watch maker, the trigger's own selection feeds an action that gathers the
            // nodes it selects.
            return new Trigger(selection, new InvertedAction(out, context, false), context);
        }
        // When the streamed part is the whole body, its watch writes straight to out. Otherwise a
        // gathering action sits in between, so the body is evaluated at close with the gathered
        // results.
        return (Trigger) maker.makeWatch(watchManager, streamed == body ? out : new InvertedAction(out, context, true), context);
    }

    /**
     * The action of the trigger: it gathers the results of the streamed part (building each
     * selected node from its events), and evaluates the expression with them when it is closed.
     */

    private class InvertedAction extends ItemFeed {

        private final List<Item> selected = new ArrayList<Item>();
        private final boolean gathering;

        /**
         * Create the action; gathering is true when it takes the results of the streamed part's
         * own watch, false when it takes the nodes its trigger selects.
         */

        InvertedAction(Feed out, XPathContext context, boolean gathering) {
            super(body, out, context);
            this.gathering = gathering;
        }

        /**
         * Take a selected leaf node or a result of the streamed part. A whole node handed over in
         * place of the streamed node (its anchor) contributes what the streamed path selects
         * below it.
         */

        public void processItem(Item item) throws XPathException {
            // Items from the streamed part's own watch, and fleeting nodes, are kept as given. Any
            // other item stands for the anchor: streamed is evaluated in the action's context, and
            // everything it selects is kept.
            if (gathering || item instanceof FleetingNode) {
                selected.add(item);
            } else if (streamed != null) {
                SequenceIterator below = streamed.iterate(getContext());
                for (Item i = below.next(); i != null; i = below.next()) {
                    selected.add(i);
                }
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
            // The selected parent node is built as a small tree from its events. With nothing
            // streamed, no copy is started.
            return streamed == null ? null : startCopy(node);
        }

        @Override
        public void endSelectedParentNode(Location locationId) {
            if (streamed != null) {
                // This pairs with startCopy, and each finished copy is added when its node ends.
                selected.add(endCopy());
            }
        }

        @Override
        public void close() throws XPathException {
            // The gathered items keep the order in which they arrived.
            GroundedValue nodes = SequenceExtent.makeSequenceExtent(selected);
            GroundedValue result;
            if (streamed == body) {
                result = nodes;
            } else if (streamedOperand == null) {
                // With no streamed operand, the body is evaluated as it stands and the gathered
                // items are not used.
                result = SequenceExtent.makeSequenceExtent(body.iterate(getContext()));
            } else {
                // The operand holds a literal of the gathered items only while the body is
                // evaluated. The finally block puts the original expression back, even when
                // evaluation fails, so the tree is intact for later watches of this inversion.
                streamedOperand.setChildExpression(Literal.makeLiteral(nodes));
                try {
                    result = SequenceExtent.makeSequenceExtent(body.iterate(getContext()));
                } finally {
                    streamedOperand.setChildExpression(streamed);
                }
            }
            // The results go to the output before the feed closes.
            processItems(result.iterate(), getResult());
            super.close();
        }
    }
}
