// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.type.ItemType;

public class GlobalContextRequirement {

    private final ItemType requiredItemType;

    public GlobalContextRequirement(ItemType requiredItemType) {
        this.requiredItemType = requiredItemType;
    }

    public ItemType getRequiredItemType() {
        return requiredItemType;
    }
}
