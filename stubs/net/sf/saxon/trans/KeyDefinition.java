// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.BuiltInAtomicType;

public class KeyDefinition {

    private final Pattern match;
    private final Expression use;
    private final String collationName;

    /**
     * The symbolic name and collator are dropped here. Every setter below has an empty body, so
     * nothing passed to it is kept, unlike Saxon, which stores each value on the definition.
     */
    public KeyDefinition(SymbolicName symbolicName, Pattern match, Expression use, String collationName, StringCollator collation) {
        this.match = match;
        this.use = use;
        this.collationName = collationName;
    }

    public Pattern getMatch() {
        return match;
    }

    public Expression getUse() {
        return use;
    }

    public String getCollationName() {
        return collationName;
    }

    public void setPackageData(PackageData packageData) {
    }

    public void setIndexedItemType(BuiltInAtomicType type) {
    }

    public void setConvertUntypedToOther(boolean convert) {
    }

    public void setStrictComparison(boolean strict) {
    }

    public void setStackFrameMap(SlotManager map) {
    }
}
