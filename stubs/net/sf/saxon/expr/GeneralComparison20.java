// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

public class GeneralComparison20 extends GeneralComparison {

    public GeneralComparison20(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }
}
