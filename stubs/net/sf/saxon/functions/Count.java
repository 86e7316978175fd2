// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

public class Count extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        int n = 0;
        for (SequenceIterator it = arguments[0].iterate(); it.next() != null; ) {
            n++;
        }
        return Int64Value.makeIntegerValue(n);
    }

    public OperandRole getOperandRole(int arg) {
        return OperandRole.ABSORB;
    }
}
