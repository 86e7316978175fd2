// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface Function extends Item {

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;

    default StructuredQName getFunctionName() {
        return null;
    }

    /**
     * Throws unless overridden, while every Saxon function item reports an arity.
     */
    default int getArity() {
        throw new UnsupportedOperationException("The arity of this function item is not known");
    }

    default String getStringValue() {
        throw new UnsupportedOperationException("A function item has no string value");
    }
}
