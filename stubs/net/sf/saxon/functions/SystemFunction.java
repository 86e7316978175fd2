// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RetainedStaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;

public abstract class SystemFunction implements Function {

    private StructuredQName functionName;
    private RetainedStaticContext retainedStaticContext;

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setFunctionName(StructuredQName functionName) {
        this.functionName = functionName;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext retainedStaticContext) {
        this.retainedStaticContext = retainedStaticContext;
    }

    public int getSpecialProperties(Expression[] arguments) {
        return 0;
    }
}
