// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

public class UType {

    public static final UType VOID = new UType(0);
    public static final UType ANY = new UType(-1);
    public static final UType ANY_NODE = new UType(0x7F << 20);
    public static final UType NUMERIC = new UType(0x1C);
    public static final UType STRING_LIKE = new UType(1 | 1 << 16 | 1 << 19);
    public static final UType UNTYPED_ATOMIC = new UType(1 << 19);

    private final int bits;

    public UType(int bits) {
        this.bits = bits;
    }

    public UType union(UType other) {
        return new UType(bits | other.bits);
    }

    public boolean overlaps(UType other) {
        return (bits & other.bits) != 0;
    }

    public boolean subsumes(UType other) {
        return (other.bits & ~bits) == 0;
    }

    public boolean equals(Object other) {
        return other instanceof UType && ((UType) other).bits == bits;
    }

    public int hashCode() {
        return bits;
    }

    /**
     * The ordered flag is ignored in this stub; Saxon also uses it to reject types that can be
     * compared for equality but not ordered.
     */
    public static boolean isPossiblyComparable(UType t1, UType t2, boolean ordered) {
        return isGenerallyComparable(t1, t2);
    }

    public static boolean isGenerallyComparable(UType t1, UType t2) {
        return t1.equals(t2) || UNTYPED_ATOMIC.equals(t1) || UNTYPED_ATOMIC.equals(t2)
                || NUMERIC.subsumes(t1) && NUMERIC.subsumes(t2) || STRING_LIKE.subsumes(t1) && STRING_LIKE.subsumes(t2);
    }

    public ItemType toItemType() {
        for (int p = 513; p <= 634; p++) {
            SchemaType t = BuiltInType.getSchemaType(p);
            if (t instanceof BuiltInAtomicType && ((BuiltInAtomicType) t).isPrimitiveType() && equals(((BuiltInAtomicType) t).getUType())) {
                return (BuiltInAtomicType) t;
            }
        }
        return equals(NUMERIC) ? BuiltInAtomicType.DOUBLE : BuiltInAtomicType.ANY_ATOMIC;
    }

    public String toString() {
        return "U{" + Integer.toHexString(bits) + "}";
    }
}
