// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;

public class XQueryFunction {

    private StructuredQName functionName;

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }
}
