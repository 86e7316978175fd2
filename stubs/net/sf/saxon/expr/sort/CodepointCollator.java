// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import java.util.Arrays;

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
        return Arrays.compare(a.codePoints().toArray(), b.codePoints().toArray());
    }

    public AtomicMatchKey getCollationKey(CharSequence s) {
        return new StringValue(s);
    }
}
