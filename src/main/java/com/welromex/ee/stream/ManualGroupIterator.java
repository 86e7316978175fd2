package com.welromex.ee.stream;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;

/**
 * A group iterator whose current group is filled by hand rather than computed: streamed
 * xsl:for-each-group builds its groups item by item with it, and a task run in another thread
 * gets the current group as one of these.
 */

public class ManualGroupIterator implements GroupIterator {

    /**
     * A manual group iterator is already detached from any evaluation, so it is its own
     * snapshot.
     */

    public ManualGroupIterator getSnapShot(XPathContext context) {
        return this;
    }
}
