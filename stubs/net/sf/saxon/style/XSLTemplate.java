// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class XSLTemplate implements Location {

    private Pattern match;

    public Pattern getMatch() {
        return match;
    }

    public void setMatch(Pattern match) {
        this.match = match;
    }

    public void compileError(String message, String errorCode) throws XPathException {
        throw new XPathException(message, errorCode);
    }

    /**
     * Always null in this stub; Saxon's template element returns its own static context.
     */
    public StaticContext getStaticContext() {
        return null;
    }

    public String getSystemId() {
        return null;
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }
}
