// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public class NodeKindTest {

    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT);

    private final int kind;

    private NodeKindTest(int kind) {
        this.kind = kind;
    }

    public boolean matches(NodeInfo node) {
        return node.getNodeKind() == kind;
    }
}
