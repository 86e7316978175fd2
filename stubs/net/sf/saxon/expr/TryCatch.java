// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Collections;

public class TryCatch extends Expression {

    private final Operand tryOp;

    public TryCatch(Expression tryExpr) {
        tryOp = new Operand(this, tryExpr, OperandRole.SAME_FOCUS_ACTION);
    }

    public Operand getTryOperand() {
        return tryOp;
    }

    /**
     * This lists only the try branch, while Saxon also lists each catch clause.
     */
    public Iterable<Operand> operands() {
        return Collections.singletonList(tryOp);
    }
}
