package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the Feed that evaluates one operand of an expression over streamed input.
 */

public interface FeedMaker {

    /**
     * Make the feed, writing to out, in the given context.
     */

    Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException;
}
