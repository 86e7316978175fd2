// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

public class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    public static String wrap(String name) {
        return "'" + name + "'";
    }

    public static String wrap(CharSequence name, int kind) {
        return kind == ELEMENT ? "<" + name + ">" : kind == ATTRIBUTE ? "@" + name : "\"" + name + "\"";
    }
}
