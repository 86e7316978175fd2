package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Streaming helper of min() and max(): only the least (or greatest) value so far is kept, the
 * function being called on it and each new item of the streamed argument as it arrives.
 */

public class MinimaxStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            protected boolean take(Item item) throws XPathException {
                kept.add(item);
                // Calling min or max on the best so far plus the new item keeps at most one item;
                // e.g. max over 3, 7, 5 keeps 3, then 7, then 7.
                Item best = call(SequenceExtent.makeSequenceExtent(kept)).head();
                kept.clear();
                // An empty result leaves kept empty, so the next item starts afresh.
                if (best != null) {
                    kept.add(best);
                }
                return false;
            }
        };
    }
}
