// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

public class MapFunctionSet extends BuiltInFunctionSet {

    private static final MapFunctionSet THE_INSTANCE = new MapFunctionSet();

    public static MapFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/map";
    }
}
