// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

/**
 * Registers no functions, unlike Saxon.
 */
public class MathFunctionSet extends BuiltInFunctionSet {

    private static final MathFunctionSet THE_INSTANCE = new MathFunctionSet();

    public static MathFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/math";
    }
}
