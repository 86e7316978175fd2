// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.ItemType;

public abstract class Pattern {

    public abstract ItemType getItemType();

    public abstract boolean matches(Item item, XPathContext context) throws XPathException;

    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        XPathContextMinor c = context.newMinorContext();
        c.setCurrentIterator(anchor == null ? null : new ManualIterator(anchor, 1));
        return matches(node, c);
    }

    public int getDependencies() {
        return 0;
    }

    public static boolean patternContainsVariable(Pattern pattern) {
        return pattern != null && (pattern.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
    }
}
