package com.welromex.functions.registry;

import com.welromex.functions.hof.HigherOrderFunctions;

import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;

/**
 * The XSLT 3.0 functions, with the higher-order functions of a licensed configuration.
 */
public class XSLT30HOFunctionSet extends XSLT30FunctionSet {

    /**
     * Created once when the class loads, after the superclass has registered the engine's XSLT 3.0
     * functions.
     */
    private static final XSLT30HOFunctionSet THE_INSTANCE = new XSLT30HOFunctionSet();

    /**
     * Register the functions of the engine's set, and the higher-order functions.
     */
    protected XSLT30HOFunctionSet() {
        // Hands the shared registration code an adapter onto this set's protected register method.
        HigherOrderFunctions.registerAll(new HigherOrderFunctions.Registrar() {
            @Override
            public void register(String name, int minArity, int maxArity,
                                 Class<? extends SystemFunction> implementation) {
                // The qualified this calls the register of the enclosing set, not the Registrar's
                // own method.
                XSLT30HOFunctionSet.this.register(name, minArity, maxArity, implementation);
            }
        });
    }

    /**
     * Get the single instance of the function set.
     */
    public static XSLT30HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
