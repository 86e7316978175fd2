package com.welromex.functions.registry;

import com.welromex.functions.hof.HigherOrderFunctions;

import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.XPath31FunctionSet;

/**
 * The XPath 3.1 functions, with the higher-order functions of a licensed configuration.
 */
public class XPath31HOFunctionSet extends XPath31FunctionSet {

    /**
     * Created once when the class loads, after the superclass has registered the engine's XPath
     * 3.1 functions.
     */
    private static final XPath31HOFunctionSet THE_INSTANCE = new XPath31HOFunctionSet();

    /**
     * Register the functions of the engine's set, and the higher-order functions.
     */
    protected XPath31HOFunctionSet() {
        // Hands the shared registration code an adapter onto this set's protected register method.
        HigherOrderFunctions.registerAll(new HigherOrderFunctions.Registrar() {
            @Override
            public void register(String name, int minArity, int maxArity,
                                 Class<? extends SystemFunction> implementation) {
                // The qualified this calls the register of the enclosing set, not the Registrar's
                // own method.
                XPath31HOFunctionSet.this.register(name, minArity, maxArity, implementation);
            }
        });
    }

    /**
     * Get the single instance of the function set.
     */
    public static XPath31HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
