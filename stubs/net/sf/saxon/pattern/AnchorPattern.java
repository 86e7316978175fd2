// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public class AnchorPattern extends Pattern {

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    public boolean matches(Item item, XPathContext context) {
        Item anchor = context.getContextItem();
        return anchor == null ? item instanceof NodeInfo && ((NodeInfo) item).getParent() == null : item == anchor;
    }
}
