package com.welromex.functions.registry;

import net.sf.saxon.functions.registry.XSLT30FunctionSet;

/**
 * The XSLT 3.0 functions, with the higher-order functions of a licensed configuration.
 */
public class XSLT30HOFunctionSet extends XSLT30FunctionSet {

    private static final XSLT30HOFunctionSet THE_INSTANCE = new XSLT30HOFunctionSet();

    /**
     * Get the single instance of the function set.
     */
    public static XSLT30HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
