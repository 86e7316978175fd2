package com.welromex.functions.registry;

import com.welromex.functions.hof.HigherOrderFunctions;

import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.UseWhen30FunctionSet;

/**
 * The functions available in use-when expressions, with the higher-order functions of a licensed configuration.
 */
public class UseWhen30HOFunctionSet extends UseWhen30FunctionSet {

    /**
     * Created once when the class loads, after the superclass constructor has registered the
     * engine's use-when functions.
     */
    private static final UseWhen30HOFunctionSet THE_INSTANCE = new UseWhen30HOFunctionSet();

    /**
     * Register the functions of the engine's set, and the higher-order functions.
     */
    protected UseWhen30HOFunctionSet() {
        // The adapter lets the shared registration code reach this set's protected register
        // method.
        HigherOrderFunctions.registerAll(new HigherOrderFunctions.Registrar() {
            @Override
            public void register(String name, int minArity, int maxArity,
                                 Class<? extends SystemFunction> implementation) {
                // The qualified this calls the enclosing set's register, not a method of the
                // anonymous Registrar.
                UseWhen30HOFunctionSet.this.register(name, minArity, maxArity, implementation);
            }
        });
    }

    /**
     * Get the single instance of the function set.
     */
    public static UseWhen30HOFunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
