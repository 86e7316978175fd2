// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.type.ItemType;

public abstract class GlobalContextRequirement {

    public abstract ItemType getRequiredItemType();
}
