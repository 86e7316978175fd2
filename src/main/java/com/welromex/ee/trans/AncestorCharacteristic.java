package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Whether the parent, or some ancestor, of the context node matches a pattern (the upper part of a pattern such
 * as a/b/c).
 */
public class AncestorCharacteristic extends Characteristic<Boolean> {

    private final Pattern upper;
    private final boolean isParent;

    /**
     * Create the characteristic for the upper pattern; isParent limits the test to the parent.
     */
    public AncestorCharacteristic(Pattern upper, boolean isParent) {
        this.upper = upper;
        this.isParent = isParent;
    }

    /**
     * Test the parent (or each ancestor) of the context node against the upper pattern; false if the context
     * item is not a node.
     */
    public Boolean evaluate(XPathContext c) throws XPathException {
        Item item = c.getContextItem();
        // The test starts at the parent, not at the context node. An item that is not a node, or a
        // node with no parent, gives false.
        for (NodeInfo n = item instanceof NodeInfo ? ((NodeInfo) item).getParent() : null; n != null; n = n.getParent()) {
            if (upper.matches(n, c)) {
                return true;
            } else if (isParent) {
                // With isParent, only the parent is tested.
                return false;
            }
        }
        return false;
    }

    public boolean equals(Object other) {
        return other instanceof AncestorCharacteristic && ((AncestorCharacteristic) other).upper.equals(upper)
                && ((AncestorCharacteristic) other).isParent == isParent;
    }

    public int hashCode() {
        // Mixing in 1 or 2 gives the parent and ancestor forms of the same pattern different
        // hashes.
        return upper.hashCode() ^ (isParent ? 1 : 2);
    }
}
