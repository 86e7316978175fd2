// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

public interface ExpressionAction {

    boolean process(Expression expression, Object result) throws XPathException;
}
