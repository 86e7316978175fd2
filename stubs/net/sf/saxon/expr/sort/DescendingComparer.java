// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class DescendingComparer implements AtomicComparer {

    private final AtomicComparer base;

    public DescendingComparer(AtomicComparer base) {
        this.base = base;
    }

    public StringCollator getCollator() {
        return base.getCollator();
    }

    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws XPathException {
        return base.compareAtomicValues(b, a);
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) throws XPathException {
        return base.comparesEqual(a, b);
    }
}
