// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.BuiltInAtomicType;

public class KeyDefinition {

    private final SymbolicName symbolicName;
    private final Pattern match;
    private final Expression use;
    private final String collationName;
    private final StringCollator collation;
    private PackageData packageData;
    private BuiltInAtomicType indexedItemType;
    private boolean convertUntypedToOther;
    private boolean strictComparison;
    private SlotManager stackFrameMap;

    public KeyDefinition(SymbolicName symbolicName, Pattern match, Expression use, String collationName, StringCollator collation) {
        this.symbolicName = symbolicName;
        this.match = match;
        this.use = use;
        this.collationName = collationName;
        this.collation = collation;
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
        this.packageData = packageData;
    }

    public void setIndexedItemType(BuiltInAtomicType type) {
        indexedItemType = type;
    }

    public void setConvertUntypedToOther(boolean convert) {
        convertUntypedToOther = convert;
    }

    public void setStrictComparison(boolean strict) {
        strictComparison = strict;
    }

    public void setStackFrameMap(SlotManager map) {
        stackFrameMap = map;
    }
}
