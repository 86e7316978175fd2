// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;

public class IndexOf extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Object search = ((AtomicValue) arguments[1].head()).getXPathComparable(false, null, context.getImplicitTimezone());
        List<Item> result = new ArrayList<Item>();
        SequenceIterator it = new AtomizingIterator(arguments[0].iterate());
        int position = 1;
        for (Item item = it.next(); item != null; item = it.next(), position++) {
            if (search.equals(((AtomicValue) item).getXPathComparable(false, null, context.getImplicitTimezone()))) {
                result.add(Int64Value.makeIntegerValue(position));
            }
        }
        return SequenceExtent.makeSequenceExtent(result);
    }

    public OperandRole getOperandRole(int arg) {
        return OperandRole.ABSORB;
    }
}
