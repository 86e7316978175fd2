package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming helper of distinct-values(): each value of the streamed argument goes out as it
 * arrives unless an equal one went out before; only the comparison keys of the values seen are
 * kept.
 */

public class DistinctValuesStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            private final Set<Object> seen = new HashSet<Object>();

            protected boolean take(Item item) throws XPathException {
                // call(item) runs the function on the single item with the other arguments as
                // evaluated, so each value it gives is checked separately.
                SequenceIterator values = call(item).iterate();
                for (Item v = values.next(); v != null; v = values.next()) {
                    // Values XPath treats as equal share a comparison key under the implicit
                    // timezone; the set gains one key per distinct value and is never cleared.
                    if (seen.add(((AtomicValue) v).getXPathComparable(false, null, getContext().getImplicitTimezone()))) {
                        emit(v);
                    }
                }
                return false;
            }
        };
    }
}
