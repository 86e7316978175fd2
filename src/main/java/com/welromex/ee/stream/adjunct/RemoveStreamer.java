package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Streaming helper of remove(): the items of the streamed argument pass on as they arrive, except
 * the one at the position the second argument gives.
 */

public class RemoveStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) throws XPathException {
                // The position is compared as a double; e.g. 2 drops the second item, while 0 or a
                // position past the end drops none.
                return position != ((NumericValue) args[1].head()).getDoubleValue();
            }

            protected void finish() {
            }
        };
    }
}
