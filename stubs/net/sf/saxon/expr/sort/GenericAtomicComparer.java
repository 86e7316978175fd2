// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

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
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws XPathException {
        if (a instanceof StringValue && b instanceof StringValue) {
            return collator.compareStrings(a.getStringValue(), b.getStringValue());
        }
        // Values of different classes, such as an integer and a double, raise XPTY0004 here, while
        // Saxon compares mixed numeric types.
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<AtomicValue>) a).compareTo(b);
        }
        throw new XPathException("Cannot compare " + a.getItemType() + " with " + b.getItemType(), "XPTY0004");
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) throws NoDynamicContextException {
        return a.getXPathComparable(false, collator, timezone()).equals(b.getXPathComparable(false, collator, timezone()));
    }
}
