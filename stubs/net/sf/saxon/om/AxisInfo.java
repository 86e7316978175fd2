// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class AxisInfo {

    public static final byte ANCESTOR = 0;
    public static final byte ATTRIBUTE = 2;
    public static final byte CHILD = 3;
    public static final byte DESCENDANT = 4;
    public static final byte PARENT = 9;
}
