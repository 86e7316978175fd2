// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.Location;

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

    private StaticContext staticContext;
    private String systemId;
    private int lineNumber = -1;

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return -1;
    }
}
