package com.welromex.ee.update;

import com.welromex.config.EnterpriseConfiguration;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * The pending update list of an XQuery Update query: the update primitives that the query has
 * produced, applied together at its end, and the trees they changed. This is the smallest working
 * form of XQuery Update: its only primitive is the deletion of a node, and changed trees are not
 * revalidated.
 */
public class PendingUpdateListImpl implements PendingUpdateList {

    private final Set<MutableNodeInfo> affectedTrees = new HashSet<MutableNodeInfo>();
    private final Set<MutableNodeInfo> deletions = new LinkedHashSet<MutableNodeInfo>();

    /**
     * Create an empty list.
     */
    public PendingUpdateListImpl(EnterpriseConfiguration config) {
    }

    /**
     * Add the deletion of a node (XUTY0007 if the item is not a node of a mutable tree).
     */
    public void addDelete(Item node) throws XPathException {
        if (!(node instanceof MutableNodeInfo)) {
            throw new XPathException("The target of a delete expression must be a node of a mutable tree", "XUTY0007");
        }
        deletions.add((MutableNodeInfo) node);
    }

    /**
     * Apply the pending updates, then revalidate the changed trees in the given validation mode.
     */
    public void apply(XPathContext context, int validationMode) throws XPathException {
        if (validationMode != Validation.STRIP) {
            throw new XPathException("Revalidation of updated trees is not available");
        }
        for (MutableNodeInfo node : deletions) {
            NodeInfo root = node;
            while (root.getParent() != null) {
                root = root.getParent();
            }
            if (root != node) {
                affectedTrees.add((MutableNodeInfo) root);
                node.delete();
            }
        }
        deletions.clear();
    }

    /**
     * Get the root nodes of the trees that the updates changed.
     */
    public Set<MutableNodeInfo> getAffectedTrees() {
        return affectedTrees;
    }
}
