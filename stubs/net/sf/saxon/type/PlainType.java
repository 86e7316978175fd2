// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Item;

public interface PlainType extends ItemType {

    UType getUType();

    boolean matches(Item item, TypeHierarchy th);
}
