// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

public class InvalidityHandlerWrappingErrorListener implements InvalidityHandler {

    private final ErrorListener errorListener;

    public InvalidityHandlerWrappingErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void startReporting(String systemId) {
    }

    public void reportInvalidity(ValidationFailure failure) throws XPathException {
        try {
            errorListener.error(failure.makeException());
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }

    public Sequence endReporting() {
        return null;
    }
}
