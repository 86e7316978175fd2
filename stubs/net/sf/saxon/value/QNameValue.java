// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;

public class QNameValue extends AtomicValue {

    private final StructuredQName qName;

    public QNameValue(StructuredQName qName) {
        this.qName = qName;
        typeLabel = (BuiltInAtomicType) BuiltInType.getSchemaType(530);
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    public String getStringValue() {
        return qName.getDisplayName();
    }

    public boolean equals(Object other) {
        return other instanceof QNameValue && ((QNameValue) other).qName.equals(qName);
    }

    public int hashCode() {
        return qName.hashCode();
    }
}
