// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.type.ItemType;

public class ItemChecker extends UnaryExpression {

    private final ItemType requiredItemType;

    public ItemChecker(Expression sequence, ItemType requiredItemType) {
        super(sequence);
        this.requiredItemType = requiredItemType;
    }

    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    public ItemType getRequiredType() {
        return requiredItemType;
    }
}
