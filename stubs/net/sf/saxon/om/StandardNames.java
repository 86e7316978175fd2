// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class StandardNames {

    public static final int XS_STRING = 513;
    public static final int XS_FLOAT = 516;
    public static final int XS_DOUBLE = 517;
    public static final int XS_INTEGER = 533;
    public static final int XS_UNTYPED_ATOMIC = 631;
}
