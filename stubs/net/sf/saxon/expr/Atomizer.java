// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class Atomizer extends UnaryExpression {

    public Atomizer(Expression base) {
        super(base);
    }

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
        List<Item> result = new ArrayList<>();
        SequenceIterator it = getBaseExpression().iterate(context);
        for (Item item = it.next(); item != null; item = it.next()) {
            result.add(item instanceof AtomicValue ? item : new UntypedAtomicValue(item.getStringValue()));
        }
        return new ListIterator(result);
    }
}
