// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;

public abstract class Type {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int TEXT = 3;
    public static final int PROCESSING_INSTRUCTION = 7;
    public static final int COMMENT = 8;
    public static final int DOCUMENT = 9;

    public static boolean isSubType(ItemType subtype, ItemType supertype) {
        if (subtype == supertype) {
            return true;
        }
        if (subtype instanceof SchemaType && supertype instanceof SchemaType) {
            for (SchemaType t = (SchemaType) subtype; t != null; t = t.getBaseType()) {
                if (t.isSameType((SchemaType) supertype)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPrimitiveAtomicType(int fingerprint) {
        SchemaType t = BuiltInType.getSchemaType(fingerprint);
        return t instanceof BuiltInAtomicType && ((BuiltInAtomicType) t).isPrimitiveType();
    }

    public static ItemType getCommonSuperType(ItemType t1, ItemType t2, TypeHierarchy th) {
        int r = th.relationship(t1, t2);
        if (r == 0 || r == 1) {
            return t1;
        } else if (r == 2) {
            return t2;
        }
        // Unrelated atomic types give xs:anyAtomicType here and unrelated node tests give item();
        // Saxon finds the nearest common base type, and gives node() for two node tests.
        return t1 instanceof AtomicType && t2 instanceof AtomicType ? BuiltInAtomicType.ANY_ATOMIC : AnyItemType.getInstance();
    }

    public static String displayTypeName(Item item) {
        return item instanceof AtomicValue ? ((AtomicValue) item).getItemType().toString() : item.getClass().getSimpleName();
    }
}
