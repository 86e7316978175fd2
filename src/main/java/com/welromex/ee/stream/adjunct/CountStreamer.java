package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * Streaming helper of count(): it counts the items of its streamed argument as they pass, keeping
 * none.
 */

public class CountStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        // copies is false because count() needs no content: a streamed node is offered at its
        // start and never copied or kept.
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) {
                return false;
            }

            protected void finish() throws XPathException {
                // position counts every item offered, so at the end it is the count; an empty
                // argument gives 0.
                emit(Int64Value.makeIntegerValue(position));
            }
        };
    }
}
