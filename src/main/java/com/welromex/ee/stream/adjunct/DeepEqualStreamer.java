package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Streaming helper of deep-equal(): each item of the streamed argument is compared, as it
 * arrives, with the item at the same position of the second argument; no item is kept.
 */

public class DeepEqualStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            private SequenceIterator others;
            private boolean equal = true;

            protected boolean take(Item item) throws XPathException {
                // The second argument is iterated only once the first streamed item arrives; with
                // an empty stream, finish() checks it with head() instead.
                if (others == null) {
                    others = args[1].iterate();
                }
                Item other = others.next();
                // Once a mismatch or a missing partner is seen, equal stays false and call() is
                // skipped, but the second argument still advances one item per streamed item.
                equal = equal && other != null && ExpressionTool.effectiveBooleanValue(call(item, other).iterate());
                return false;
            }

            protected void finish() throws XPathException {
                // An empty stream is equal only to an empty second argument. Otherwise the second
                // argument must have nothing left, e.g. 2 streamed items against 3 gives false.
                emit(BooleanValue.get(position == 0 ? args[1].head() == null : equal && others.next() == null));
            }
        };
    }
}
