// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

public final class Validation {

    public static final int STRIP = 4;
    public static final int BY_TYPE = 8;
}
