package com.welromex.functions.extfn;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

/**
 * The function library of the EXPath File module, part of the built-in extension functions of a
 * licensed configuration. No function of the module is implemented, so it binds none.
 */
public class EXPathFileFunctionSet extends BuiltInFunctionSet {

    private static final EXPathFileFunctionSet THE_INSTANCE = new EXPathFileFunctionSet();

    /**
     * Get the single instance of the library.
     */
    public static EXPathFileFunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
