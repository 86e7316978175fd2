// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;

public class GlobalOrderComparer implements Comparator<Item> {

    private static final GlobalOrderComparer INSTANCE = new GlobalOrderComparer();

    public static GlobalOrderComparer getInstance() {
        return INSTANCE;
    }

    public int compare(Item a, Item b) {
        List<NodeInfo> pa = ancestry((NodeInfo) a);
        List<NodeInfo> pb = ancestry((NodeInfo) b);
        if (pa.get(0) != pb.get(0)) {
            // Nodes in different trees are ordered by identity hash code, which can tie or differ
            // between runs; Saxon orders them by document number.
            return Integer.compare(System.identityHashCode(pa.get(0)), System.identityHashCode(pb.get(0)));
        }
        for (int i = 1; i < Math.min(pa.size(), pb.size()); i++) {
            if (pa.get(i) != pb.get(i)) {
                return Integer.compare(indexOf(pa.get(i)), indexOf(pb.get(i)));
            }
        }
        return Integer.compare(pa.size(), pb.size());
    }

    private static List<NodeInfo> ancestry(NodeInfo node) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        for (NodeInfo n = node; n != null; n = n.getParent()) {
            list.add(0, n);
        }
        return list;
    }

    private static int indexOf(NodeInfo node) {
        int i = 0;
        for (byte axis : new byte[]{AxisInfo.ATTRIBUTE, AxisInfo.CHILD}) {
            AxisIterator it = node.getParent().iterateAxis(axis);
            for (NodeInfo n = it.next(); n != null; n = it.next(), i++) {
                if (n == node) {
                    return i;
                }
            }
        }
        return i;
    }
}
