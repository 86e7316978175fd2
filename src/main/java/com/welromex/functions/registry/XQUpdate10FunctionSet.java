package com.welromex.functions.registry;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

/**
 * The functions of XQuery Update 1.0.
 */
public class XQUpdate10FunctionSet extends BuiltInFunctionSet {

    private static final XQUpdate10FunctionSet THE_INSTANCE = new XQUpdate10FunctionSet();

    /**
     * Get the single instance of the function set.
     */
    public static XQUpdate10FunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
