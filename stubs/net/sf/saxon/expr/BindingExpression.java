// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

abstract class BindingExpression extends Expression implements LocalBinding {

    final Operand sequenceOp;
    final Operand actionOp;
    SequenceType requiredType;
    StructuredQName variableName;
    int slotNumber;

    BindingExpression(OperandRole sequenceRole, OperandRole actionRole) {
        sequenceOp = new Operand(this, null, sequenceRole);
        actionOp = new Operand(this, null, actionRole);
    }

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

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public Operand getActionOp() {
        return actionOp;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(sequenceOp, actionOp);
    }

    public ItemType getItemType() {
        return getAction().getItemType();
    }

    <T extends BindingExpression> T copyTo(T b, RebindingMap rebindings) {
        rebindings.put(this, b);
        b.requiredType = requiredType;
        b.variableName = variableName;
        b.slotNumber = slotNumber;
        b.setSequence(getSequence().copy(rebindings));
        b.setAction(getAction().copy(rebindings));
        return b;
    }
}
