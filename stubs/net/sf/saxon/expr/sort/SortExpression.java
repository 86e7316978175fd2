// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

public class SortExpression extends Expression {
}
