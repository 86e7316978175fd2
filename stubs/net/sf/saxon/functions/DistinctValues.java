// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class DistinctValues extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Map<Object, Item> values = new LinkedHashMap<Object, Item>();
        SequenceIterator it = new AtomizingIterator(arguments[0].iterate());
        for (Item item = it.next(); item != null; item = it.next()) {
            values.putIfAbsent(((AtomicValue) item).getXPathComparable(false, null, context.getImplicitTimezone()), item);
        }
        return SequenceExtent.makeSequenceExtent(new ArrayList<Item>(values.values()));
    }

    public OperandRole getOperandRole(int arg) {
        return OperandRole.ABSORB;
    }
}
