// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;

public class Remove extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        double removed = ((NumericValue) arguments[1].head()).getDoubleValue();
        List<Item> result = new ArrayList<Item>();
        SequenceIterator it = arguments[0].iterate();
        int position = 1;
        for (Item item = it.next(); item != null; item = it.next(), position++) {
            if (position != removed) {
                result.add(item);
            }
        }
        return SequenceExtent.makeSequenceExtent(result);
    }
}
