// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.ItemType;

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

    public Expression copy(RebindingMap rebindings) {
        return new RootExpression();
    }

    public boolean equals(Object other) {
        return other instanceof RootExpression;
    }

    public int hashCode() {
        return 0x3d2;
    }
}
