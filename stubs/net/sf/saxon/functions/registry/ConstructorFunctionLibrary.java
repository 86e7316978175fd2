// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;

public class ConstructorFunctionLibrary implements FunctionLibrary {

    /**
     * Lookups always give null, unlike Saxon.
     */
    public ConstructorFunctionLibrary(Configuration config) {
    }
}
