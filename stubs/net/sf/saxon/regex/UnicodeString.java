// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.regex;

public class UnicodeString implements CharSequence {

    private final String value;

    private UnicodeString(CharSequence value) {
        this.value = value.toString();
    }

    public static UnicodeString makeUnicodeString(CharSequence value) {
        return new UnicodeString(value);
    }

    public int uLength() {
        return value.codePointCount(0, value.length());
    }

    public int length() {
        return value.length();
    }

    public char charAt(int index) {
        return value.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return value.subSequence(start, end);
    }

    public String toString() {
        return value;
    }
}
