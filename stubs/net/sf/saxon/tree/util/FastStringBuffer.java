// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.util;

public class FastStringBuffer implements CharSequence {

    private final StringBuilder buffer;

    public FastStringBuffer(int initialSize) {
        buffer = new StringBuilder(initialSize);
    }

    public FastStringBuffer append(CharSequence s) {
        buffer.append(s);
        return this;
    }

    public FastStringBuffer append(char c) {
        buffer.append(c);
        return this;
    }

    public void setLength(int length) {
        buffer.setLength(length);
    }

    public int length() {
        return buffer.length();
    }

    public char charAt(int index) {
        return buffer.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return buffer.subSequence(start, end);
    }

    public String toString() {
        return buffer.toString();
    }
}
