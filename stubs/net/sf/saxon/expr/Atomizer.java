// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.type.ItemType;

public class Atomizer extends UnaryExpression {

    public Atomizer(Expression base) {
        super(base);
    }

    /**
     * A new Atomizer is always built here, whereas the engine's factory can return a literal that
     * already holds atomic values unchanged.
     */
    public static Expression makeAtomizer(Expression base) {
        return new Atomizer(base);
    }

    protected OperandRole getOperandRole() {
        return OperandRole.ABSORB;
    }

    public ItemType getItemType() {
        return getBaseExpression().getItemType().getAtomizedItemType();
    }

    public Expression copy(RebindingMap rebindings) {
        return new Atomizer(getBaseExpression().copy(rebindings));
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new AtomizingIterator(getBaseExpression().iterate(context));
    }

    public boolean equals(Object other) {
        return other instanceof Atomizer && hasSameOperands((Expression) other);
    }

    public int hashCode() {
        return operandsHashCode();
    }
}
