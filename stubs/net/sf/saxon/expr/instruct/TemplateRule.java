// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.RuleTarget;

public class TemplateRule implements ExpressionOwner, RuleTarget {

    private Pattern matchPattern;
    private Expression body;

    public Pattern getMatchPattern() {
        return matchPattern;
    }

    public Expression getBody() {
        return body;
    }

    public void setMatchPattern(Pattern pattern) {
        matchPattern = pattern;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    private boolean declaredStreamable;

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }
}
