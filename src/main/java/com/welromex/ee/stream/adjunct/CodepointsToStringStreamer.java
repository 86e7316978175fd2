/*
 * Builds codepoints-to-string() over a streamed argument by calling the function on each item
 * alone, joining the strings in arrival order, and emitting the whole once the argument ends.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Streaming helper of codepoints-to-string(): the character of each codepoint of the streamed
 * argument is appended as it arrives.
 */

public class CodepointsToStringStreamer extends FunctionStreamer {

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, true) {
            private final StringBuilder text = new StringBuilder();

            protected boolean take(Item item) throws XPathException {
                // A codepoint such as 65 yields the one-character string "A", which is appended.
                text.append(call(item).head().getStringValue());
                return false;
            }

            protected void finish() throws XPathException {
                // With an empty argument, nothing was appended, so a zero-length string is
                // emitted.
                emit(new StringValue(text));
            }
        };
    }
}
