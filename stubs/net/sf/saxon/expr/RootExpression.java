// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

public class RootExpression extends Expression {

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM | StaticProperty.DEPENDS_ON_CONTEXT_DOCUMENT;
    }

    public ItemType getItemType() {
        return NodeKindTest.DOCUMENT;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    protected int computeSpecialProperties() {
        return StaticProperty.ORDERED_NODESET | StaticProperty.NON_CREATIVE | StaticProperty.SINGLE_DOCUMENT_NODESET;
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return new PathMap.PathMapNodeSet(pathMap.makeContextDocumentRoot());
    }

    public Expression copy(RebindingMap rebindings) {
        return new RootExpression();
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item for / is not a node", item == null ? "XPDY0002" : "XPTY0020");
        }
        NodeInfo node = (NodeInfo) item;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        if (node.getNodeKind() != Type.DOCUMENT) {
            throw new XPathException("The root of the tree containing the context item is not a document node", "XPDY0050");
        }
        return node;
    }

    public boolean equals(Object other) {
        return other instanceof RootExpression;
    }

    public int hashCode() {
        return 0x3d2;
    }
}
