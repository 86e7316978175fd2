// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.SequenceExtent;

public class Data_1 extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return SequenceExtent.makeSequenceExtent(new AtomizingIterator(arguments[0].iterate()));
    }

    public OperandRole getOperandRole(int arg) {
        return OperandRole.ABSORB;
    }
}
