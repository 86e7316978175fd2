// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

public class IntersectPattern extends Pattern {

    private final Pattern p1;
    private final Pattern p2;

    public IntersectPattern(Pattern p1, Pattern p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public ItemType getItemType() {
        return Type.isSubType(p2.getItemType(), p1.getItemType()) ? p2.getItemType() : p1.getItemType();
    }

    public int getDependencies() {
        return p1.getDependencies() | p2.getDependencies();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        return p1.matches(item, context) && p2.matches(item, context);
    }
}
