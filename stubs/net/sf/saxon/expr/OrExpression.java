// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.trans.XPathException;

public class OrExpression extends BooleanExpression {

    public OrExpression(Expression p0, Expression p1) {
        super(p0, Token.OR, p1);
    }

    public Expression copy(RebindingMap rebindings) {
        OrExpression or = new OrExpression(getLhsExpression().copy(rebindings), getRhsExpression().copy(rebindings));
        or.setRetainedStaticContext(getRetainedStaticContext());
        return or;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return getLhsExpression().effectiveBooleanValue(context) || getRhsExpression().effectiveBooleanValue(context);
    }
}
