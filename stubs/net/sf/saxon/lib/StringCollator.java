// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.expr.sort.AtomicMatchKey;

public interface StringCollator {

    String getCollationURI();

    int compareStrings(CharSequence a, CharSequence b);

    AtomicMatchKey getCollationKey(CharSequence s);
}
