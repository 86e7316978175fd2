package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * Streaming helper of boolean() (and, through its subclass, not()): the effective boolean value
 * depends only on the first two items of the streamed argument, so only those are kept, and the
 * function is called on them at the end.
 */

public class BooleanFnStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) {
                // Only items at positions 1 and 2 are kept. Later items are still read but
                // dropped, and every item gets the same false return.
                if (position <= 2) {
                    kept.add(item);
                }
                return false;
            }
        };
    }
}
