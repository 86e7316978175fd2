package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * Streaming helper of snapshot(): each node of the streamed argument is copied with its content
 * as it arrives, and the grounded copy passes on.
 */

public class SnapshotFnStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            protected boolean take(Item item) {
                // copies is true, so the item offered is already the grounded copy built at the
                // node's end; passing it on gives the snapshot.
                return true;
            }

            protected void finish() {
            }
        };
    }
}
