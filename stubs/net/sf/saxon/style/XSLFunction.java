// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.trans.XPathException;

public class XSLFunction {

    /**
     * Throws at once here; Saxon reports and keeps compiling.
     */
    public void compileError(String message, String errorCode) throws XPathException {
        throw new XPathException(message, errorCode);
    }
}
