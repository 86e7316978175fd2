// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.NodeKindTest;

public class TypeHierarchy {

    /**
     * The configuration is ignored here; relationships come only from base types and UType bits.
     */
    public TypeHierarchy(Configuration config) {
    }

    public boolean isSubType(ItemType subtype, ItemType supertype) {
        int r = relationship(subtype, supertype);
        return r == 0 || r == 2;
    }

    public int relationship(ItemType t1, ItemType t2) {
        boolean sub = Type.isSubType(t1, t2) || isUTypeExact(t2) && t2.getUType().subsumes(t1.getUType());
        boolean sup = Type.isSubType(t2, t1) || isUTypeExact(t1) && t1.getUType().subsumes(t2.getUType());
        return t1.equals(t2) || sub && sup ? 0 : sup ? 1 : sub ? 2 : t1.getUType().overlaps(t2.getUType()) ? 3 : 4;
    }

    private static boolean isUTypeExact(ItemType t) {
        return t instanceof AnyItemType || t instanceof NumericType || t instanceof NodeKindTest;
    }
}
