// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.StringValue;

public class CodepointCollator implements StringCollator {

    private static final CodepointCollator THE_INSTANCE = new CodepointCollator();

    public static CodepointCollator getInstance() {
        return THE_INSTANCE;
    }

    public String getCollationURI() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    public int compareStrings(CharSequence a, CharSequence b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int x = Character.codePointAt(a, i);
            int y = Character.codePointAt(b, j);
            if (x != y) {
                return Integer.compare(x, y);
            }
            i += Character.charCount(x);
            j += Character.charCount(y);
        }
        return Character.codePointCount(a, i, a.length()) - Character.codePointCount(b, j, b.length());
    }

    public AtomicMatchKey getCollationKey(CharSequence s) {
        return new StringValue(s);
    }
}
