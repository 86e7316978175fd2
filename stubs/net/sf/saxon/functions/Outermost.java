// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.value.SequenceExtent;

public class Outermost extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator it = new DocumentOrderIterator(arguments[0].iterate(), GlobalOrderComparer.getInstance());
        for (Item item = it.next(); item != null; item = it.next()) {
            if (result.isEmpty() || !Navigator.isAncestorOrSelf((NodeInfo) result.get(result.size() - 1), (NodeInfo) item)) {
                result.add(item);
            }
        }
        return SequenceExtent.makeSequenceExtent(result);
    }
}
