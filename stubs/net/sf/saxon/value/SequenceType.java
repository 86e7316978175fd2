// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

public class SequenceType {

    public static final SequenceType SINGLE_STRING = new SequenceType(BuiltInAtomicType.STRING, false);
    public static final SequenceType STRING_SEQUENCE = new SequenceType(BuiltInAtomicType.STRING, true);

    private final ItemType itemType;
    private final boolean many;

    public SequenceType() {
        this(null, true);
    }

    private SequenceType(ItemType itemType, boolean many) {
        this.itemType = itemType;
        this.many = many;
    }

    public boolean matches(Sequence value, TypeHierarchy th) throws XPathException {
        SequenceIterator iter = value.iterate();
        int count = 0;
        Item item;
        while ((item = iter.next()) != null) {
            count++;
            if (itemType != null && !(item instanceof AtomicValue && ((AtomicValue) item).getTypeLabel() == itemType)) {
                return false;
            }
        }
        return many || count == 1;
    }
}
