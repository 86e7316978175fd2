// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;

public class NameTest extends NodeTest {

    private final int nodeKind;
    private final String uri;
    private final String localName;

    public NameTest(int nodeKind, String uri, String localName, NamePool pool) {
        this.nodeKind = nodeKind;
        this.uri = uri;
        this.localName = localName;
    }

    public boolean matchesNode(NodeInfo node) {
        return node.getNodeKind() == nodeKind && node.getLocalPart().equals(localName) && node.getURI().equals(uri);
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == this.nodeKind && name.getLocalPart().equals(localName) && name.getURI().equals(uri);
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public boolean equals(Object other) {
        return other instanceof NameTest && ((NameTest) other).nodeKind == nodeKind
                && ((NameTest) other).uri.equals(uri) && ((NameTest) other).localName.equals(localName);
    }

    public int hashCode() {
        return nodeKind ^ uri.hashCode() ^ localName.hashCode();
    }

    public String toString() {
        return uri.isEmpty() ? localName : "Q{" + uri + "}" + localName;
    }
}
