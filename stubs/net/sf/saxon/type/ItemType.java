// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

public interface ItemType {

    default boolean isPlainType() {
        return false;
    }

    default ItemType getPrimitiveItemType() {
        return this;
    }

    default int getPrimitiveType() {
        return -1;
    }

    default UType getUType() {
        return UType.ANY;
    }

    default ItemType getAtomizedItemType() {
        return this instanceof AtomicType ? this : BuiltInAtomicType.ANY_ATOMIC;
    }
}
