package com.welromex.functions.extfn;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

/**
 * The function library of the vendor extension functions of the professional edition, first in
 * the built-in extension functions of a licensed configuration.
 */
public class VendorFunctionSetPE extends BuiltInFunctionSet {

    /**
     * Created once when the class loads, so the registrations below run only once.
     */
    private static final VendorFunctionSetPE THE_INSTANCE = new VendorFunctionSetPE();

    /**
     * Get the single instance of the library.
     */
    public static VendorFunctionSetPE getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Register each function under its name and arities; a lookup gives a new instance of its class.
     */
    protected VendorFunctionSetPE() {
        // highest and lowest share one implementing class and the same arities, 1 to 2.
        register("highest", 1, 2, HighestOrLowest.class);
        register("lowest", 1, 2, HighestOrLowest.class);
        register("index", 2, 2, Index.class);
        register("leading", 1, 2, Leading.class);
        register("parse-html", 1, 1, ParseHtml.class);
        register("send-mail", 3, 4, SendMail.class);
        register("timestamp", 0, 0, TimestampFn.class);
    }

    /**
     * The vendor namespace, the one the configuration registers for extension instructions.
     */
    @Override
    public String getNamespace() {
        // Functions of this set are found only under this namespace URI.
        return "http://saxon.sf.net/";
    }
}
