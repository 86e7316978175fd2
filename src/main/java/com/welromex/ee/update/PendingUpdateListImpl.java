package com.welromex.ee.update;

import com.welromex.config.EnterpriseConfiguration;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * The pending update list of an XQuery Update query: the update primitives that the query has
 * produced, applied together at its end, and the trees they changed.
 */
public class PendingUpdateListImpl implements PendingUpdateList {

    private final EnterpriseConfiguration config;
    private final Set<MutableNodeInfo> affectedTrees = new HashSet<MutableNodeInfo>();

    /**
     * Create an empty list.
     */
    public PendingUpdateListImpl(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Apply the pending updates, then revalidate the changed trees in the given validation mode.
     */
    public void apply(XPathContext context, int validationMode) throws XPathException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the root nodes of the trees that the updates changed.
     */
    public Set<MutableNodeInfo> getAffectedTrees() {
        return affectedTrees;
    }
}
