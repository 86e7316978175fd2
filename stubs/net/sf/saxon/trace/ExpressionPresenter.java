// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trace;

import net.sf.saxon.expr.Expression;

/**
 * Every method here does nothing; Saxon writes output.
 */
public class ExpressionPresenter {

    public void startElement(String name, Expression expr) {
    }

    public void emitAttribute(String name, String value) {
    }

    public void setChildRole(String role) {
    }

    public void endElement() {
    }
}
