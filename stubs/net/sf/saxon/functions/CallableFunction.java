// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SpecificFunctionType;

public class CallableFunction implements Function {

    private final Callable callable;
    private final int arity;

    /**
     * Ignores the type argument, which Saxon's class keeps as its item type.
     */
    public CallableFunction(int arity, Callable callable, SpecificFunctionType type) {
        this.callable = callable;
        this.arity = arity;
    }

    public int getArity() {
        return arity;
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return callable.call(context, arguments);
    }
}
