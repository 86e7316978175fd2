package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * The streaming helper of an expression that passes streamed nodes on (transmission), or takes
 * them in through its first operand (a function's streamed argument): a watch on the pattern of
 * the nodes it selects, or the watch of its first operand, feeds them through the feed made for
 * that operand.
 */

public abstract class TransmissionAdjunct extends StreamingAdjunct {

    /**
     * Get the pattern matching the streamed nodes the expression selects, or else those its first
     * operand selects; null if there is none.
     */

    public Pattern toStreamingPattern(Configuration config) {
        Pattern pattern = Streamability.toStreamingPattern(getExpression(), config);
        Expression first = getFirstOperand();
        // The expression's own pattern wins; the first operand's is tried only when it has none
        // and an operand exists.
        return pattern != null || first == null ? pattern : Streamability.toStreamingPattern(first, config);
    }

    private Expression getFirstOperand() {
        Iterator<Operand> operands = getExpression().operands().iterator();
        // With no operands this gives null, and the fallbacks to the first operand are skipped.
        return operands.hasNext() ? operands.next().getChildExpression() : null;
    }

    /**
     * Get the maker of the feed for an operand: for operand 0, the adjunct itself where it makes
     * feeds; otherwise the items pass unchanged to the output.
     */

    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only operand 0 of a streamer that makes feeds gets a computing feed. Every other
        // operand, and every operand of a plain transmission, gets out itself, so items pass
        // unchanged.
        return arg == 0 && this instanceof FeedMaker ? (FeedMaker) this : new FeedMaker() {
            @Override
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                return out;
            }
        };
    }

    /**
     * Get the maker of the watch for the expression: a trigger on its streaming pattern, or else
     * the watch of its first operand, feeding the feed of operand 0; null if there is neither.
     */

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The pattern and feed maker are computed once here and shared by every watch the returned
        // maker creates.
        Pattern selection = toStreamingPattern(getConfiguration());
        FeedMaker feedMaker = getFeedMaker(0);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, XPathContext context)
                        throws XPathException {
                    // The trigger fires on nodes matching the pattern and sends them through the
                    // operand 0 feed on to out.
                    return new Trigger(selection, feedMaker.makeItemFeed(watchManager, out, context), context);
                }
            };
        }
        Expression first = getFirstOperand();
        // Without a pattern, the first operand's own watch is reused, with the operand 0 feed
        // placed between it and out.
        WatchMaker inner = first == null ? null : Inversion.getWatchMaker(first);
        // Null means no watch can be made for this expression.
        return inner == null ? null : new WatchMaker() {
            @Override
            public Watch makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                return inner.makeWatch(watchManager, feedMaker.makeItemFeed(watchManager, out, context), context);
            }
        };
    }
}
