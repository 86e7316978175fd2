// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.Configuration;

public class ExecutableFunctionLibrary implements FunctionLibrary {

    /**
     * Lookups always give null, unlike Saxon.
     */
    public ExecutableFunctionLibrary(Configuration config) {
    }
}
