// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.arrays;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

public class SimpleArrayItem implements ArrayItem {

    private final List<GroundedValue> members;

    public SimpleArrayItem(List<GroundedValue> members) {
        this.members = members;
    }

    public GroundedValue get(int index) {
        return members.get(index);
    }

    public int arrayLength() {
        return members.size();
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        // An index out of range throws IndexOutOfBoundsException in this stub, while Saxon raises
        // FOAY0001.
        return members.get((int) ((NumericValue) args[0].head()).longValue() - 1);
    }
}
