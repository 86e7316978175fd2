package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

/**
 * Streaming helper of insert-before(): the items of the streamed argument pass on as they arrive,
 * and the inserted items go out just before the item at the insertion position, or at the end if
 * the argument is shorter.
 */

public class InsertBeforeStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) throws XPathException {
                // Inserted items go out before the item at the insertion point passes on. A point
                // below 1 counts as 1, e.g. 0 or -3 inserts before the first item.
                if (position == insertionPoint()) {
                    emit(args[2]);
                }
                return true;
            }

            protected void finish() throws XPathException {
                // A point beyond the last item, e.g. 5 with 3 items, appends at the end; an empty
                // stream gets the inserted items alone.
                if (position < insertionPoint()) {
                    emit(args[2]);
                }
            }

            private double insertionPoint() throws XPathException {
                return Math.max(1, ((NumericValue) args[1].head()).getDoubleValue());
            }
        };
    }
}
