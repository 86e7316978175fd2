// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.AtomicValue;

public class AtomicArray implements AtomicSequence, Iterable<AtomicValue> {

    private final List<AtomicValue> content = new ArrayList<AtomicValue>();

    public AtomicArray(SequenceIterator iter) throws XPathException {
        for (Item item = iter.next(); item != null; item = iter.next()) {
            content.add((AtomicValue) item);
        }
    }

    /**
     * A value of n out of range throws IndexOutOfBoundsException in this stub, while Saxon's
     * itemAt returns null.
     */
    public AtomicValue itemAt(int n) {
        return content.get(n);
    }

    public AtomicValue head() {
        return content.isEmpty() ? null : content.get(0);
    }

    public int getLength() {
        return content.size();
    }

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public CharSequence getStringValueCS() {
        StringBuilder sb = new StringBuilder();
        for (AtomicValue v : content) {
            sb.append(sb.length() == 0 ? "" : " ").append(v.getStringValueCS());
        }
        return sb;
    }

    public CharSequence getCanonicalLexicalRepresentation() {
        return getStringValueCS();
    }

    public UnfailingIterator iterate() {
        return new ListIterator(content);
    }

    public Iterator<AtomicValue> iterator() {
        return content.iterator();
    }
}
