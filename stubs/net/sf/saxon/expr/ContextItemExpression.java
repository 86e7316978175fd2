// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class ContextItemExpression extends Expression {

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int getNetCost() {
        return 0;
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return pathMapNodeSet != null ? pathMapNodeSet : new PathMap.PathMapNodeSet(pathMap.makeContextDocumentRoot());
    }

    public Expression copy(RebindingMap rebindings) {
        return new ContextItemExpression();
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            throw new XPathException("The context item is absent", "XPDY0002");
        }
        return item;
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass();
    }

    public int hashCode() {
        return 0x3d1;
    }
}
