// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

public interface InvalidityHandler {

    void startReporting(String systemId) throws XPathException;

    void reportInvalidity(ValidationFailure failure) throws XPathException;

    Sequence endReporting() throws XPathException;
}
