package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming helper of trace(): each item of the streamed argument is reported with the label of
 * the second argument as it arrives (a node by its name), and passes on.
 */

public class TraceStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) throws XPathException {
                // Each item is written to the configuration's standard error output as label,
                // colon, value; a node shows as its local name in angle brackets, e.g. x: <item>.
                getContext().getConfiguration().getStandardErrorOutput().println(args[1].head().getStringValue() + ": "
                        + (item instanceof NodeInfo ? "<" + ((NodeInfo) item).getLocalPart() + ">" : item.getStringValue()));
                // Every item passes on unchanged after being reported.
                return true;
            }

            protected void finish() {
            }
        };
    }
}
