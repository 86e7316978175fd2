// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class XSLT30FunctionSet extends BuiltInFunctionSet {

    private static final XSLT30FunctionSet THE_INSTANCE = new XSLT30FunctionSet();

    protected XSLT30FunctionSet() {
        register("accumulator-before", 1, 1, AccumulatorBefore.class);
        register("accumulator-after", 1, 1, AccumulatorAfter.class);
    }

    public static XSLT30FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public static class AccumulatorBefore extends SystemFunction {

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            StructuredQName name = StructuredQName.fromEQName(arguments[0].head().getStringValue());
            for (Accumulator acc : getRetainedStaticContext().getPackageData().getAccumulatorRegistry().getAllAccumulators()) {
                if (acc.getAccumulatorName().equals(name)) {
                    // A context item that is not a node fails here with ClassCastException, while
                    // Saxon reports an XPath type error.
                    return acc.getValue((NodeInfo) context.getContextItem(), this instanceof AccumulatorAfter, context);
                }
            }
            throw new XPathException("No accumulator named " + name.getEQName(), "XTDE3340");
        }
    }

    public static class AccumulatorAfter extends AccumulatorBefore {
    }
}
