// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UType;

public abstract class NodeTest implements ItemType {

    public abstract boolean matchesNode(NodeInfo node);

    /**
     * Throws unless a subclass overrides it, whereas every Saxon node test implements this check.
     */
    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        throw new UnsupportedOperationException("matches(kind, name) of " + getClass().getSimpleName());
    }

    public SchemaType getContentType() {
        return AnyType.getInstance();
    }

    public UType getUType() {
        int kind = getPrimitiveType();
        int[] kinds = {1, 2, 3, 7, 8, 9, 13};
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                return new UType(1 << (20 + i));
            }
        }
        return UType.ANY_NODE;
    }

    public ItemType getAtomizedItemType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
