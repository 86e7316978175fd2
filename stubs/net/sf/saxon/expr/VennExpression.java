// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

public class VennExpression extends BinaryExpression {

    public VennExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    protected OperandRole getOperandRole(int arg) {
        return OperandRole.SAME_FOCUS_ACTION;
    }
}
