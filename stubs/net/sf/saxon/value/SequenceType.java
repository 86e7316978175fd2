// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.TypeHierarchy;

public class SequenceType {

    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_ATOMIC = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_INTEGER = new SequenceType(BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE);
    public static final SequenceType SINGLE_STRING = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
    public static final SequenceType STRING_SEQUENCE = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE);

    public static final SequenceType ATOMIC_SEQUENCE = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE);

    private final ItemType primaryType;
    private final int cardinality;

    private SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public static SequenceType makeSequenceType(ItemType primaryType, int cardinality) {
        return new SequenceType(primaryType, cardinality);
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }

    public int getCardinality() {
        return cardinality;
    }

    public boolean matches(Sequence value, TypeHierarchy th) throws XPathException {
        SequenceIterator iter = value.iterate();
        int count = 0;
        for (Item item; (item = iter.next()) != null; count++) {
            // Only a PlainType primary type is checked, so any other item type, such as a node
            // test, accepts every item here, whereas Saxon tests each item against it.
            if (primaryType instanceof PlainType && !((PlainType) primaryType).matches(item, th)) {
                return false;
            }
        }
        return count > 1 ? Cardinality.allowsMany(cardinality) : count == 1 || Cardinality.allowsZero(cardinality);
    }
}
