// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;

public final class Operand implements ExpressionOwner {

    private final Expression parentExpression;
    private final OperandRole role;
    private Expression childExpression;
    private OperandUsage usage;

    public Operand(Expression parentExpression, Expression childExpression, OperandRole role) {
        this.parentExpression = parentExpression;
        this.role = role;
        setChildExpression(childExpression);
    }

    public Expression getChildExpression() {
        return childExpression;
    }

    public void setChildExpression(Expression childExpression) {
        this.childExpression = childExpression;
        if (childExpression != null) {
            childExpression.setParentExpression(parentExpression);
        }
    }

    public OperandRole getOperandRole() {
        return role;
    }

    public OperandUsage getUsage() {
        return usage == null ? role.getUsage() : usage;
    }

    public void setUsage(OperandUsage usage) {
        this.usage = usage;
    }

    /**
     * Every type that is not an AtomicType gives NAVIGATION here, while Saxon gives INSPECTION for
     * types that are neither plain atomic, a node test nor item().
     */
    public static OperandUsage typeDeterminedUsage(ItemType type) {
        return type instanceof AtomicType ? OperandUsage.ABSORPTION : OperandUsage.NAVIGATION;
    }

    public boolean hasSameFocus() {
        return role.hasSameFocus();
    }

    public boolean isInChoiceGroup() {
        return role.isInChoiceGroup();
    }
}
