// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.util;

import net.sf.saxon.om.NodeInfo;

public class Navigator {

    public static boolean isAncestorOrSelf(NodeInfo a, NodeInfo d) {
        for (NodeInfo n = d; n != null; n = n.getParent()) {
            // Matches by reference, unlike Saxon, which compares with equals, so two objects for
            // one node do not match here.
            if (n == a) {
                return true;
            }
        }
        return false;
    }
}
