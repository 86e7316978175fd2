// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class AxisExpression extends Expression {

    private final byte axis;
    private final NodeTest test;

    public AxisExpression(byte axis, NodeTest test) {
        this.axis = axis;
        this.test = test;
    }

    public byte getAxis() {
        return axis;
    }

    public NodeTest getNodeTest() {
        return test;
    }

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    public ItemType getItemType() {
        return test;
    }

    protected int computeSpecialProperties() {
        // The same properties are claimed for every axis; Saxon marks reverse axes, such as
        // ancestor, differently.
        return StaticProperty.ORDERED_NODESET | StaticProperty.NON_CREATIVE | StaticProperty.SINGLE_DOCUMENT_NODESET;
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE && axis != AxisInfo.DESCENDANT) {
            pathMap.makeContextDocumentRoot().setHasUnknownDependencies();
        }
        return (pathMapNodeSet != null ? pathMapNodeSet
                : new PathMap.PathMapNodeSet(pathMap.makeContextDocumentRoot())).createArc(axis, test);
    }

    public Expression copy(RebindingMap rebindings) {
        return new AxisExpression(axis, test);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item for an axis step is not a node", item == null ? "XPDY0002" : "XPTY0020");
        }
        return ((NodeInfo) item).iterateAxis(axis, test);
    }

    public boolean equals(Object other) {
        return other instanceof AxisExpression && ((AxisExpression) other).axis == axis && ((AxisExpression) other).test.equals(test);
    }

    public int hashCode() {
        return axis ^ test.hashCode();
    }
}
