// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

public class ArrayFunctionSet extends BuiltInFunctionSet {

    private static final ArrayFunctionSet THE_INSTANCE = new ArrayFunctionSet();

    /**
     * No array functions are registered in this stub, unlike Saxon.
     */
    public static ArrayFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/array";
    }
}
