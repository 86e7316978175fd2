// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    StringCollator getCollator();

    int compareAtomicValues(AtomicValue a, AtomicValue b) throws XPathException;

    boolean comparesEqual(AtomicValue a, AtomicValue b) throws XPathException;
}
