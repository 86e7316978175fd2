// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;

public class XSLT30FunctionSet extends BuiltInFunctionSet {

    private static final XSLT30FunctionSet THE_INSTANCE = new XSLT30FunctionSet();

    protected XSLT30FunctionSet() {
        register("accumulator-before", 1, 1, AccumulatorBefore.class);
    }

    public static XSLT30FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public static class AccumulatorBefore extends SystemFunction {

        public Sequence call(XPathContext context, Sequence[] arguments) {
            throw new UnsupportedOperationException("accumulator-before: accumulators are not evaluated by the stand-in");
        }
    }
}
