// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;

public class XPathException extends TransformerException {

    private String errorCode;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public XPathException(String message, String errorCode, Location location) {
        this(message, errorCode);
        setLocator(location);
    }

    /**
     * The context is dropped, and setIsTypeError, maybeSetContext and setXPathContext below do
     * nothing in this stub, while Saxon records them on the exception.
     */
    public XPathException(String message, String errorCode, XPathContext context) {
        this(message, errorCode);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public static XPathException makeXPathException(TransformerException err) {
        return err instanceof XPathException ? (XPathException) err : new XPathException(err);
    }

    public void setIsTypeError(boolean isTypeError) {
    }

    public void maybeSetLocation(Location location) {
        if (getLocator() == null) {
            setLocator(location);
        }
    }

    public void maybeSetContext(XPathContext context) {
    }

    public void setLocation(Location location) {
        setLocator(location);
    }

    public void setXPathContext(XPathContext context) {
    }

    public boolean hasBeenReported() {
        return false;
    }
}
