package com.welromex.ee.extfn;

import com.welromex.functions.extfn.VendorFunctionSetPE;

/**
 * The function library of the vendor extension functions of the enterprise edition: those of the
 * professional edition and the enterprise ones. It heads the built-in extension functions of a
 * schema-aware licensed configuration.
 */
public class VendorFunctionSetEE extends VendorFunctionSetPE {

    /**
     * Created when the class loads, so every caller of getInstance shares this one library object.
     */
    private static final VendorFunctionSetEE THE_INSTANCE = new VendorFunctionSetEE();

    /**
     * Get the single instance of the library.
     */
    public static VendorFunctionSetEE getInstance() {
        return THE_INSTANCE;
    }
}
