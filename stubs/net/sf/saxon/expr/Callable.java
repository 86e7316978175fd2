// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface Callable {

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}
