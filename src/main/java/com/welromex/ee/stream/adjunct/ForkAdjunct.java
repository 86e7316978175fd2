package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming helper of xsl:fork, whose prongs each receive the whole stream and buffer their output
 * until the fork ends.
 */

public class ForkAdjunct extends StreamingAdjunct {

    /**
     * A feed that appends every item it receives to a buffer (one prong's, or one group's, output).
     */

    public static class FeedToOutputter extends ItemFeed {

        /**
         * The buffer is given by the constructor; this feed only appends to it.
         */
        private final SequenceOutputter outputter;

        /**
         * Create the feed appending to the outputter.
         */

        public FeedToOutputter(SequenceOutputter outputter, Feed result, XPathContext context) {
            // result goes to the superclass; processItem never writes to it.
            super(result, context);
            this.outputter = outputter;
        }

        /**
         * Append the item to the buffer.
         */
        public void processItem(Item item) throws XPathException {
            // The item is appended to the buffer, not sent to result.
            outputter.append(item);
        }
    }
}
