// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;

public class Doc extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) {
        throw new UnsupportedOperationException("Doc");
    }
}
