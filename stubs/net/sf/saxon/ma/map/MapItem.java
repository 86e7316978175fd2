// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;

public interface MapItem extends Item {

    GroundedValue get(AtomicValue key);

    int size();

    default String getStringValue() {
        throw new UnsupportedOperationException("A map has no string value");
    }
}
