// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

public final class StaticProperty {

    public static final int DEPENDS_ON_XSLT_CONTEXT = 0x1;
    public static final int DEPENDS_ON_CONTEXT_ITEM = 0x2;
    public static final int DEPENDS_ON_POSITION = 0x4;
    public static final int DEPENDS_ON_LAST = 0x8;
    public static final int DEPENDS_ON_CONTEXT_DOCUMENT = 0x10;
    public static final int DEPENDS_ON_FOCUS = 0x1e;
    public static final int DEPENDS_ON_LOCAL_VARIABLES = 0x80;
    public static final int ALLOWS_ZERO = 1 << 13;
    public static final int ALLOWS_ONE = 1 << 14;
    public static final int ALLOWS_MANY = 1 << 15;
    public static final int EMPTY = ALLOWS_ZERO;
    public static final int EXACTLY_ONE = ALLOWS_ONE;
    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;
    public static final int ALLOWS_ONE_OR_MORE = ALLOWS_ONE | ALLOWS_MANY;
    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;
    public static final int ORDERED_NODESET = 0x20000;
    public static final int NON_CREATIVE = 0x400000;
    public static final int SINGLE_DOCUMENT_NODESET = 0x800000;
}
