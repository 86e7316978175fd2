package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * The streaming helper of an expression that passes streamed nodes on (transmission): a watch on
 * the pattern of the nodes it selects feeds them through the feed made for its operand.
 */

public abstract class TransmissionAdjunct extends StreamingAdjunct {

    /**
     * Get the pattern matching the streamed nodes the expression selects, or null if there is none.
     */

    public Pattern toStreamingPattern(Configuration config) {
        return Streamability.toStreamingPattern(getExpression(), config);
    }

    /**
     * Get the maker of the feed for an operand; by default the items pass unchanged to the output.
     */

    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return (watchManager, out, context) -> out;
    }

    /**
     * Get the maker of the watch for the expression: a trigger on its streaming pattern feeding the
     * feed of operand 0; null if the expression has no streaming pattern.
     */

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Pattern selection = toStreamingPattern(getConfiguration());
        FeedMaker feedMaker = getFeedMaker(0);
        return selection == null ? null : (watchManager, out, context) ->
                new Trigger(selection, feedMaker.makeItemFeed(watchManager, out, context), context);
    }
}
