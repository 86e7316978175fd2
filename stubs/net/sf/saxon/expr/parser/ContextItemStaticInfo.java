// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.AnyItemType;

public class ContextItemStaticInfo {

    private final ItemType itemType;

    /**
     * maybeUndefined is ignored here; Saxon keeps it.
     */
    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        this.itemType = itemType;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setContextPostureStriding() {
    }

    public static final ContextItemStaticInfo ABSENT = new ContextItemStaticInfo(AnyItemType.getInstance(), true);
}
