package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * Streaming helper of index-of(): each item of the streamed argument is compared with the search
 * value as it arrives, and its position goes out if it matches; no item is kept.
 */

public class IndexOfStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            protected boolean take(Item item) throws XPathException {
                // Calling the function on the single item is non-empty only when it matches the
                // search value; the position emitted is the item's position in the stream, not 1.
                if (call(item).head() != null) {
                    emit(Int64Value.makeIntegerValue(position));
                }
                return false;
            }
        };
    }
}
