package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming helper of fold-left(): the function of the third argument is applied to the value so
 * far (at first the zero value of the second argument) and each item of the streamed argument as
 * it arrives; only that value is kept.
 */

public class FoldStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            private Sequence value;

            protected boolean take(Item item) throws XPathException {
                // The first item folds into the zero value args[1], and later items into the last
                // result. E.g. with addition, zero 0 and items 1, 2: value is 1, then 3.
                value = ((Function) args[2].head()).call(getContext(), new Sequence[]{position == 1 ? args[1] : value, item});
                return false;
            }

            protected void finish() throws XPathException {
                // An empty stream yields the zero value unchanged.
                emit(position == 0 ? args[1] : value);
            }
        };
    }
}
