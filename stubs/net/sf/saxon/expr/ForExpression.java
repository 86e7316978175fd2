// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

public class ForExpression extends Expression implements LocalBinding {

    private static final OperandRole REPEATED_ACTION = new OperandRole(OperandRole.HIGHER_ORDER, OperandUsage.TRANSMISSION);

    private final Operand sequenceOp = new Operand(this, null, OperandRole.FOCUS_CONTROLLING_SELECT);
    private final Operand actionOp = new Operand(this, null, REPEATED_ACTION);
    private SequenceType requiredType;
    private StructuredQName variableName;
    private int slotNumber;

    public void setRequiredType(SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setVariableQName(StructuredQName name) {
        variableName = name;
    }

    public StructuredQName getVariableQName() {
        return variableName;
    }

    public void setSequence(Expression sequence) {
        sequenceOp.setChildExpression(sequence);
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    public Operand getActionOp() {
        return actionOp;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    public void setIndexedVariable() {
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(sequenceOp, actionOp);
    }

    public ItemType getItemType() {
        return actionOp.getChildExpression().getItemType();
    }

    public Expression copy(RebindingMap rebindings) {
        ForExpression f = new ForExpression();
        rebindings.put(this, f);
        f.requiredType = requiredType;
        f.variableName = variableName;
        f.slotNumber = slotNumber;
        f.setSequence(getSequence().copy(rebindings));
        f.setAction(actionOp.getChildExpression().copy(rebindings));
        return f;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<>();
        SequenceIterator it = getSequence().iterate(context);
        for (Item item = it.next(); item != null; item = it.next()) {
            context.setLocalVariable(slotNumber, item);
            SequenceIterator r = actionOp.getChildExpression().iterate(context);
            for (Item x = r.next(); x != null; x = r.next()) {
                result.add(x);
            }
        }
        return new ListIterator(result);
    }
}
