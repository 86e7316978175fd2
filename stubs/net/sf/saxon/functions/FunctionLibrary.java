// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public interface FunctionLibrary {

    default Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return null;
    }
}
