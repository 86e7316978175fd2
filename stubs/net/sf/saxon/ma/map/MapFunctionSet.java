// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

public class MapFunctionSet extends BuiltInFunctionSet {

    private static final MapFunctionSet THE_INSTANCE = new MapFunctionSet();

    public static MapFunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
