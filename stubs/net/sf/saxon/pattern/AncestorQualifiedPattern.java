// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class AncestorQualifiedPattern extends Pattern {

    private final Pattern basePattern;
    private final Pattern upperPattern;
    private final int upwardsAxis;

    public AncestorQualifiedPattern(Pattern basePattern, Pattern upperPattern, int upwardsAxis) {
        this.basePattern = basePattern;
        this.upperPattern = upperPattern;
        this.upwardsAxis = upwardsAxis;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    public Pattern getUpperPattern() {
        return upperPattern;
    }

    public int getUpwardsAxis() {
        return upwardsAxis;
    }

    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!basePattern.matches(item, context)) {
            return false;
        }
        for (NodeInfo n = ((NodeInfo) item).getParent(); n != null; n = n.getParent()) {
            if (upperPattern.matches(n, context)) {
                return true;
            } else if (upwardsAxis == AxisInfo.PARENT) {
                return false;
            }
        }
        return false;
    }

    public boolean equals(Object other) {
        return other instanceof AncestorQualifiedPattern && ((AncestorQualifiedPattern) other).basePattern.equals(basePattern)
                && ((AncestorQualifiedPattern) other).upperPattern.equals(upperPattern)
                && ((AncestorQualifiedPattern) other).upwardsAxis == upwardsAxis;
    }

    public int hashCode() {
        return basePattern.hashCode() ^ upperPattern.hashCode() ^ upwardsAxis;
    }
}
