// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;

public class ItemWithMergeKeys {

    public final Item baseItem;
    public final List<AtomicValue> sortKeyValues;

    public ItemWithMergeKeys(Item baseItem, List<AtomicValue> sortKeyValues) {
        this.baseItem = baseItem;
        this.sortKeyValues = sortKeyValues;
    }
}
