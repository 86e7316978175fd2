// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

/**
 * Registers no functions, unlike Saxon.
 */
public class ExsltCommonFunctionSet extends BuiltInFunctionSet {

    private static final ExsltCommonFunctionSet THE_INSTANCE = new ExsltCommonFunctionSet();

    public static ExsltCommonFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://exslt.org/common";
    }
}
