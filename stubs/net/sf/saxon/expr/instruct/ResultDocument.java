// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public abstract class ResultDocument extends Expression {

    public abstract boolean isAsynchronous();

    public abstract Expression getHref();

    public abstract void processInstruction(Expression content, XPathContext context) throws XPathException;
}
