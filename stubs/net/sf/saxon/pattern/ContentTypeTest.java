// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaType;

public class ContentTypeTest extends NodeTest {

    private final int kind;
    private final SchemaType contentType;

    public ContentTypeTest(int kind, SchemaType contentType, Configuration config, boolean nillable) {
        this.kind = kind;
        this.contentType = contentType;
    }

    /**
     * Always throws here, while Saxon tests the node's kind and type annotation.
     */
    public boolean matchesNode(NodeInfo node) {
        throw new UnsupportedOperationException("type annotations of nodes");
    }

    public int getPrimitiveType() {
        return kind;
    }

    public SchemaType getContentType() {
        return contentType;
    }
}
