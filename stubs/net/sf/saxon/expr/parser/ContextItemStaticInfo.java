// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.AnyItemType;

public class ContextItemStaticInfo {

    private final ItemType itemType;
    private final boolean maybeUndefined;

    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        this.itemType = itemType;
        this.maybeUndefined = maybeUndefined;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public boolean isPossiblyAbsent() {
        return maybeUndefined;
    }

    public void setContextPostureStriding() {
    }

    public static final ContextItemStaticInfo ABSENT = new ContextItemStaticInfo(AnyItemType.getInstance(), true);
}
