// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class SuppliedParameterReference extends Expression {

    private final int slotNumber;

    public SuppliedParameterReference(int slot) {
        slotNumber = slot;
    }

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_LOCAL_VARIABLES;
    }

    public Expression copy(RebindingMap rebindings) {
        return new SuppliedParameterReference(slotNumber);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return context.evaluateLocalVariable(slotNumber).iterate();
    }
}
