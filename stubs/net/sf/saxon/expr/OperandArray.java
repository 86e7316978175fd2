// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;

public class OperandArray {

    private final Operand[] operanda;

    public OperandArray(Operand[] operanda) {
        this.operanda = operanda;
    }

    public Operand[] copy() {
        return Arrays.copyOf(operanda, operanda.length);
    }
}
