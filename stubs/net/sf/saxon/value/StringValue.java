// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    private final String value;

    public StringValue(String value) {
        super(BuiltInAtomicType.STRING);
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    public boolean effectiveBooleanValue() {
        return !value.isEmpty();
    }

    public boolean equals(Object other) {
        return other instanceof StringValue && ((StringValue) other).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
