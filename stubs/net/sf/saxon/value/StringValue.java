// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    private final String value;

    public static final StringValue EMPTY_STRING = new StringValue("");

    public StringValue(String value) {
        this.value = value;
        this.typeLabel = BuiltInAtomicType.STRING;
    }

    public StringValue(CharSequence value) {
        this(value.toString());
    }

    public StringValue(CharSequence value, AtomicType typeLabel) {
        this(value.toString());
        this.typeLabel = typeLabel;
    }

    public String getStringValue() {
        return value;
    }

    public static StringValue makeStringValue(CharSequence value) {
        return new StringValue(value.toString());
    }

    public static int getStringLength(CharSequence value) {
        return value.toString().codePointCount(0, value.length());
    }

    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone) {
        return collator == null ? this : collator.getCollationKey(value);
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
