// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

public class NumericType implements ItemType {

    private static final NumericType THE_INSTANCE = new NumericType();

    public static NumericType getInstance() {
        return THE_INSTANCE;
    }

    public UType getUType() {
        return UType.NUMERIC;
    }
}
