// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class Reverse extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        SequenceIterator it = arguments[0].iterate();
        for (Item item = it.next(); item != null; item = it.next()) {
            items.add(item);
        }
        Collections.reverse(items);
        return SequenceExtent.makeSequenceExtent(items);
    }
}
