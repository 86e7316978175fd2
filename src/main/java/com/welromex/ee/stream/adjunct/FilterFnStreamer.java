package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming helper of filter(): each item of the streamed argument passes on if the function of
 * the second argument accepts it; a streamed node is tested once it is complete, as a copy.
 */

public class FilterFnStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            protected boolean take(Item item) throws XPathException {
                // args[1] holds the function item, evaluated once when the feed opens; it is
                // called once per item, and a true effective boolean value passes the item on.
                return ExpressionTool.effectiveBooleanValue(
                        ((Function) args[1].head()).call(getContext(), new Sequence[]{item}).iterate());
            }

            // Nothing remains at the end, and the default, which calls filter() on kept, is not
            // wanted here.
            protected void finish() {
            }
        };
    }
}
