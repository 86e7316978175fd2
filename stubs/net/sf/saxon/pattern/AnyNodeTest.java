// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;

public class AnyNodeTest extends NodeTest {

    private static final AnyNodeTest INSTANCE = new AnyNodeTest();

    public static AnyNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matchesNode(NodeInfo node) {
        return true;
    }
}
