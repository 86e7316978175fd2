// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;

public class StaticQueryContext {

    private final Configuration config;

    public StaticQueryContext(Configuration config, boolean initial) {
        this.config = config;
    }

    public FunctionLibrary getExtensionFunctionLibrary() {
        return null;
    }
}
