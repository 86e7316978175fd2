// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.util.Base64;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;

public class Base64BinaryValue extends AtomicValue {

    private final byte[] binaryValue;

    public Base64BinaryValue(byte[] value) {
        binaryValue = value;
        typeLabel = (BuiltInAtomicType) BuiltInType.getSchemaType(528);
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public String getStringValue() {
        return Base64.getEncoder().encodeToString(binaryValue);
    }
}
