// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

public class AnyItemType implements ItemType {

    private static final AnyItemType THE_INSTANCE = new AnyItemType();

    public static AnyItemType getInstance() {
        return THE_INSTANCE;
    }
}
