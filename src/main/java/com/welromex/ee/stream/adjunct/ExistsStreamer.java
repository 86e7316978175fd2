package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming helper of exists() (and, through its subclass, empty()): the answer is given as soon
 * as the first item of the streamed argument arrives, or at the end if none does; no item is
 * kept.
 */

public class ExistsStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) throws XPathException {
                // The answer comes from calling the function on the first item alone; later items
                // are counted but ignored.
                if (position == 1) {
                    emit(call(item));
                }
                return false;
            }

            protected void finish() throws XPathException {
                // Only when no item was taken does the default finish() run, calling the function
                // on the empty kept list.
                if (position == 0) {
                    super.finish();
                }
            }
        };
    }
}
