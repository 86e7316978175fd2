// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

public class SnapshotFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator it = arguments[0].iterate();
        for (Item item = it.next(); item != null; item = it.next()) {
            int kind = item instanceof NodeInfo ? ((NodeInfo) item).getNodeKind() : -1;
            // Only document and element nodes are copied here, and an element copy keeps no
            // ancestors; Saxon's snapshot also copies other node kinds along with each node's
            // ancestors.
            if (kind == Type.DOCUMENT || kind == Type.ELEMENT) {
                LinkedTreeBuilder builder = new LinkedTreeBuilder(context.getConfiguration().makePipelineConfiguration());
                Sender.send((NodeInfo) item, builder, null);
                NodeInfo root = builder.getTreeInfo().getRootNode();
                item = kind == Type.DOCUMENT ? root : root.iterateAxis(AxisInfo.CHILD).next();
            }
            result.add(item);
        }
        return SequenceExtent.makeSequenceExtent(result);
    }

    public OperandRole getOperandRole(int arg) {
        return OperandRole.ABSORB;
    }
}
