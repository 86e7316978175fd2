// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.om.Function;
import net.sf.saxon.type.SpecificFunctionType;

public class CallableFunction implements Function {

    private final int arity;
    private final Callable callable;
    private final SpecificFunctionType type;

    public CallableFunction(int arity, Callable callable, SpecificFunctionType type) {
        this.arity = arity;
        this.callable = callable;
        this.type = type;
    }

    public String getStringValue() {
        throw new UnsupportedOperationException("A function item has no string value");
    }
}
