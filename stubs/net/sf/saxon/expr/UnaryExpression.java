// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Collections;

import net.sf.saxon.type.ItemType;

public abstract class UnaryExpression extends Expression {

    private final Operand operand;

    public UnaryExpression(Expression base) {
        operand = new Operand(this, base, getOperandRole());
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    protected abstract OperandRole getOperandRole();

    public Iterable<Operand> operands() {
        return Collections.singletonList(operand);
    }

    protected int computeCardinality() {
        return getBaseExpression().getCardinality();
    }

    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }
}
