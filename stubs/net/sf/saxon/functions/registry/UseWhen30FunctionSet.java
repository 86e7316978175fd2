// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

/**
 * Registers no functions, unlike Saxon.
 */
public class UseWhen30FunctionSet extends BuiltInFunctionSet {

    private static final UseWhen30FunctionSet THE_INSTANCE = new UseWhen30FunctionSet();

    public static UseWhen30FunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
