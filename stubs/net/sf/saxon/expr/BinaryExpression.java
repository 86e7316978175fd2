// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;

public abstract class BinaryExpression extends Expression {

    private final Operand lhs;
    private final Operand rhs;
    protected int operator;

    public BinaryExpression(Expression p0, int op, Expression p1) {
        operator = op;
        lhs = new Operand(this, p0, getOperandRole(0));
        rhs = new Operand(this, p1, getOperandRole(1));
    }

    protected OperandRole getOperandRole(int arg) {
        return OperandRole.ABSORB;
    }

    public int getOperator() {
        return operator;
    }

    public Operand getRhs() {
        return rhs;
    }

    public Expression getLhsExpression() {
        return lhs.getChildExpression();
    }

    public Expression getRhsExpression() {
        return rhs.getChildExpression();
    }

    public void setRhsExpression(Expression child) {
        rhs.setChildExpression(child);
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(lhs, rhs);
    }

    public boolean equals(Object other) {
        // Operands must match in order here; Saxon also counts swapped operands of a commutative
        // operator as equal.
        return other instanceof BinaryExpression && hasSameOperands((Expression) other)
                && ((BinaryExpression) other).operator == operator;
    }

    public int hashCode() {
        return operandsHashCode() ^ operator;
    }
}
