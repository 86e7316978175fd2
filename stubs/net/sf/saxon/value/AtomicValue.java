// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.UType;

public abstract class AtomicValue implements Item, AtomicMatchKey, AtomicSequence, ConversionResult, Cloneable {

    protected AtomicType typeLabel;

    public AtomicType getItemType() {
        return typeLabel;
    }

    public void setTypeLabel(AtomicType typeLabel) {
        this.typeLabel = typeLabel;
    }

    public AtomicValue copyAsSubType(AtomicType type) {
        try {
            AtomicValue copy = (AtomicValue) clone();
            copy.typeLabel = type;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public AtomicValue head() {
        return this;
    }

    public int getLength() {
        return 1;
    }

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    /**
     * Every value here gives its string value as its canonical form; in Saxon, xs:double for
     * instance overrides this with exponent notation such as 1.0E0.
     */
    public CharSequence getCanonicalLexicalRepresentation() {
        return getStringValue();
    }

    public AtomicValue asAtomic() {
        return this;
    }

    public UType getUType() {
        return getItemType().getUType();
    }

    public BuiltInAtomicType getPrimitiveType() {
        return (BuiltInAtomicType) getItemType().getPrimitiveItemType();
    }

    public boolean isNaN() {
        return false;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for a value of type " + getItemType(), "FORG0006");
    }

    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone)
            throws NoDynamicContextException {
        return this;
    }
}
