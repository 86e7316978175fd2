// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

public abstract class AtomicValue implements Item {

    private BuiltInAtomicType typeLabel;

    protected AtomicValue(BuiltInAtomicType typeLabel) {
        this.typeLabel = typeLabel;
    }

    public BuiltInAtomicType getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(BuiltInAtomicType typeLabel) {
        this.typeLabel = typeLabel;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for a value of type " + typeLabel, "FORG0006");
    }
}
