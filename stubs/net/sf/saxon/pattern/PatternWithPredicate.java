// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;

public interface PatternWithPredicate {

    Expression getPredicate();
}
