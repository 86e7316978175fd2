// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;

public class TypeAliasManager {

    private final HashMap<StructuredQName, ItemType> aliases = new HashMap<StructuredQName, ItemType>();

    public void registerTypeAlias(StructuredQName name, ItemType type) {
        aliases.put(name, type);
    }

    public ItemType getItemType(StructuredQName alias) {
        return aliases.get(alias);
    }
}
