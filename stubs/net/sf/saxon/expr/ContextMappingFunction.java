// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public interface ContextMappingFunction {

    SequenceIterator map(XPathContext context) throws XPathException;
}
