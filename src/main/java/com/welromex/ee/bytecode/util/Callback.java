package com.welromex.ee.bytecode.util;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.trans.XPathException;

/**
 * Static methods called from generated code.
 */
public class Callback {

    /**
     * Make the dynamic or type error that generated code throws
     * @param message the error message
     * @param errorCode the error code, a local name in the error namespace
     * @param systemId the module in which the error occurred, or null
     * @param line the line number, or -1
     * @param isTypeError true if this is a type error
     * @return the exception, for the generated code to throw
     */
    public static XPathException makeXPathException(String message, String errorCode, String systemId, int line, boolean isTypeError) {
        XPathException e = new XPathException(message, errorCode);
        e.setIsTypeError(isTypeError);
        e.setLocator(new ExplicitLocation(systemId, line, -1));
        return e;
    }
}
