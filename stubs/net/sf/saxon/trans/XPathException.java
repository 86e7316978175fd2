// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import javax.xml.transform.TransformerException;

public class XPathException extends TransformerException {

    private String errorCode;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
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
}
