// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;

public class NodeKindTest extends NodeTest {

    public static final NodeKindTest ELEMENT = new NodeKindTest(1);
    public static final NodeKindTest DOCUMENT = new NodeKindTest(9);
    public static final NodeKindTest ATTRIBUTE = new NodeKindTest(2);
    public static final NodeKindTest NAMESPACE = new NodeKindTest(13);

    private final int kind;

    public NodeKindTest(int kind) {
        this.kind = kind;
    }

    public boolean matchesNode(NodeInfo node) {
        return node.getNodeKind() == kind;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == kind;
    }

    public int getPrimitiveType() {
        return kind;
    }

    public boolean equals(Object other) {
        return other instanceof NodeKindTest && ((NodeKindTest) other).kind == kind;
    }

    public int hashCode() {
        return kind;
    }
}
