// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;

public class XQueryFunction {

    private StructuredQName functionName;
    private int arity;

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }

    public int getNumberOfParameters() {
        return arity;
    }
}
