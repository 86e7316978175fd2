// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

public class Whitespace {

    public static final int PRESERVE = 0;

    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;
    public static final int TRIM = 3;

    public static String trim(String s) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (start < end && " \t\r\n".indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && " \t\r\n".indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    public static CharSequence trim(CharSequence in) {
        return trim(in.toString());
    }

    public static CharSequence normalizeWhitespace(CharSequence in) {
        return in.toString().replaceAll("[\\t\\r\\n]", " ");
    }

    public static CharSequence applyWhitespaceNormalization(int action, CharSequence value) {
        return action == REPLACE ? normalizeWhitespace(value) : action == COLLAPSE ? collapseWhitespace(value)
                : action == TRIM ? trim(value) : value;
    }

    public static CharSequence collapseWhitespace(CharSequence in) {
        return trim(in.toString().replaceAll("[ \\t\\r\\n]+", " "));
    }
}
