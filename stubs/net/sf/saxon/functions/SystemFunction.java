// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public abstract class SystemFunction implements Function {

    private StructuredQName functionName;
    private RetainedStaticContext retainedStaticContext;
    private int arity;

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }

    public int getArity() {
        return arity;
    }

    public void setArity(int arity) {
        this.arity = arity;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        retainedStaticContext = rsc;
    }

    public Expression makeFunctionCall(Expression... arguments) {
        SystemFunctionCall call = new SystemFunctionCall(this, arguments);
        call.setRetainedStaticContext(retainedStaticContext);
        return call;
    }

    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        try {
            SystemFunction f = XPath31FunctionSet.getInstance().makeFunction(name, arguments.length);
            f.setRetainedStaticContext(rsc);
            return f.makeFunctionCall(arguments);
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Every argument gets this one role, whatever arg is, unless a subclass overrides the method;
     * Saxon takes each argument's role from the function's registry entry.
     */
    public OperandRole getOperandRole(int arg) {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    public int getSpecialProperties(Expression[] arguments) {
        return 0;
    }
}
