// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

public interface StringCollator {

    int compareStrings(String a, String b);
}
