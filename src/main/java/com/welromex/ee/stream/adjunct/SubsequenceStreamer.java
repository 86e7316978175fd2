package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Streaming helper of subsequence(): the items of the streamed argument whose positions lie in
 * the range of the start and length arguments (rounded) pass on as they arrive; the others are
 * dropped.
 */

public class SubsequenceStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) throws XPathException {
                double start = round(args[1]);
                // Positions from round(start) pass; with a length, up to but excluding
                // round(start) + round(length). E.g. start 1.5, length 2 rounds to 2 and 2: items
                // 2 and 3.
                return position >= start && (args.length < 3 || position < start + round(args[2]));
            }

            protected void finish() {
            }
        };
    }

    private static double round(Sequence value) throws XPathException {
        // Halves round up: 2.5 gives 3, -2.5 gives -2.
        return Math.floor(((NumericValue) value.head()).getDoubleValue() + 0.5);
    }
}
