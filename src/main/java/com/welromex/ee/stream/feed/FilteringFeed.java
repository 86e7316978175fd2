package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Passes on only the items that a filter accepts; each item is tested with its position among
 * the items received.
 */

public class FilteringFeed extends ItemFeed {

    private final Filter filter;
    /**
     * Counts every item received, kept or dropped, starting at 1: the third item is tested with 3
     * even if the first two were dropped.
     */
    private int position;

    /**
     * A test of one item at a position: non-zero to keep it, zero to drop it.
     */

    public interface Filter {

        /**
         * Test the item at its position: non-zero to keep it, zero to drop it.
         */

        int matches(Item item, int position) throws XPathException;
    }

    /**
     * Create the feed, writing the accepted items to result.
     */

    public FilteringFeed(Feed result, XPathContext context, Filter filter) {
        super(result, context);
        this.filter = filter;
    }

    /**
     * Pass the item on if the filter accepts it.
     */
    public void processItem(Item item) throws XPathException {
        // The position is raised before the test, so the first item is tested with position 1.
        if (filter.matches(item, ++position) != 0) {
            getResult().processItem(item);
        }
    }
}
