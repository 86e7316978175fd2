package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the watch that evaluates an expression over streamed input.
 */

public interface WatchMaker {

    /**
     * Make the watch, writing to out, in the given context.
     */

    Watch makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException;
}
