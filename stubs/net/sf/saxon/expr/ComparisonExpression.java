// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.AtomicComparer;

public interface ComparisonExpression {

    Expression getLhsExpression();

    Expression getRhsExpression();

    int getSingletonOperator();

    AtomicComparer getAtomicComparer();

    boolean convertsUntypedToOther();
}
