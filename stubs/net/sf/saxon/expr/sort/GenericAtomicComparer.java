// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.value.AtomicValue;

public class GenericAtomicComparer implements AtomicComparer {

    private final StringCollator collator;
    private final XPathContext context;

    public GenericAtomicComparer(StringCollator collator, XPathContext context) {
        this.collator = collator;
        this.context = context;
    }

    public StringCollator getCollator() {
        return collator;
    }

    private int timezone() {
        return context == null ? Integer.MAX_VALUE : context.getImplicitTimezone();
    }

    @SuppressWarnings("unchecked")
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return ((Comparable<AtomicMatchKey>) a.getXPathComparable(true, collator, timezone()))
                .compareTo(b.getXPathComparable(true, collator, timezone()));
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return a.getXPathComparable(false, collator, timezone()).equals(b.getXPathComparable(false, collator, timezone()));
    }
}
