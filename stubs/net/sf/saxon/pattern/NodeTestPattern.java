// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;

public class NodeTestPattern extends Pattern {

    private final NodeTest nodeTest;

    public NodeTestPattern(NodeTest nodeTest) {
        this.nodeTest = nodeTest;
    }

    public ItemType getItemType() {
        return nodeTest;
    }

    public boolean matches(Item item, XPathContext context) {
        return item instanceof NodeInfo && nodeTest.matchesNode((NodeInfo) item);
    }

    public boolean equals(Object other) {
        return other instanceof NodeTestPattern && ((NodeTestPattern) other).nodeTest.equals(nodeTest);
    }

    public int hashCode() {
        return nodeTest.hashCode();
    }
}
