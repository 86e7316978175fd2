// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

public class VendorFunctionSetHE extends BuiltInFunctionSet {

    private static final VendorFunctionSetHE THE_INSTANCE = new VendorFunctionSetHE();

    public static VendorFunctionSetHE getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://saxon.sf.net/";
    }
}
