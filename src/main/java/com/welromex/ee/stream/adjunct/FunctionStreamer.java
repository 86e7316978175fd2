package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Base of the streaming helpers of built-in functions that take their streamed first argument
 * item by item: the watch of that argument feeds the ArgumentFeed the streamer makes, which
 * writes the function's result. By default the feed keeps the items (copied where they are
 * streamed nodes) and calls the function on them at the end.
 */

public abstract class FunctionStreamer extends TransmissionAdjunct implements FeedMaker {

    /**
     * Make the feed that evaluates the call over its streamed argument, writing to out.
     */

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The feed depends only on out and context; the watch manager is not used.
        return makeFeed(out, context);
    }

    /**
     * Make the feed of the function.
     */

    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        // By default copies is true, so streamed nodes are offered as grounded copies at their
        // end, all kept, and the function is called on them at close.
        return new ArgumentFeed(getExpression(), out, context, true);
    }
}
