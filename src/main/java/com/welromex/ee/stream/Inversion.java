package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The inverted (push, event-driven) form of a streamable expression: a pattern selecting the
 * streamed nodes the expression reaches, and the action that evaluates the rest of it for each of
 * them, as a Trigger. Streaming is far larger than its callers: the inversion gets its smallest
 * working form for the jobs of the streaming issue (issue 7).
 */

public class Inversion {

    /**
     * Invert a streamable expression; forGrouping is true when the inversion serves the groups of
     * xsl:for-each-group.
     */

    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        throw new UnsupportedOperationException("inversion of " + exp.getClass().getSimpleName());
    }

    /**
     * Make the trigger that evaluates the inverted expression in a context, registering any
     * further watches with the manager and sending its results to the feed.
     */

    public Trigger getWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("inversion");
    }
}
