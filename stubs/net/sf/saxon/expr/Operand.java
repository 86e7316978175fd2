// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

public final class Operand implements ExpressionOwner {

    private final Expression parentExpression;
    private final OperandRole role;
    private Expression childExpression;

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

    public boolean hasSameFocus() {
        return role.hasSameFocus();
    }

    public boolean isInChoiceGroup() {
        return role.isInChoiceGroup();
    }
}
