package com.welromex.functions.extfn;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

/**
 * The function library of the vendor extension functions of the professional edition, first in
 * the built-in extension functions of a licensed configuration.
 */
public class VendorFunctionSetPE extends BuiltInFunctionSet {

    private static final VendorFunctionSetPE THE_INSTANCE = new VendorFunctionSetPE();

    /**
     * Get the single instance of the library.
     */
    public static VendorFunctionSetPE getInstance() {
        return THE_INSTANCE;
    }
}
