// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class LetExpression extends Expression implements LocalBinding {

    private final Operand sequenceOp = new Operand(this, null, OperandRole.SAME_FOCUS_ACTION);
    private final Operand actionOp = new Operand(this, null, OperandRole.SAME_FOCUS_ACTION);
    private SequenceType requiredType;
    private StructuredQName variableName;
    private int slotNumber;
    private boolean indexed;
    private boolean needsLazyEvaluation;
    private int evaluationMode;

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

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public void setNeedsLazyEvaluation(boolean lazy) {
        needsLazyEvaluation = lazy;
    }

    public boolean isNeedsLazyEvaluation() {
        return needsLazyEvaluation;
    }

    public void setEvaluationMode(int mode) {
        evaluationMode = mode;
    }

    public void rebuildReferenceList(boolean force) {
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

    protected int computeCardinality() {
        return getAction().getCardinality();
    }

    public Expression copy(RebindingMap rebindings) {
        LetExpression let = new LetExpression();
        rebindings.put(this, let);
        let.requiredType = requiredType;
        let.variableName = variableName;
        let.slotNumber = slotNumber;
        let.indexed = indexed;
        let.needsLazyEvaluation = needsLazyEvaluation;
        let.evaluationMode = evaluationMode;
        let.setSequence(getSequence().copy(rebindings));
        let.setAction(getAction().copy(rebindings));
        let.setRetainedStaticContext(getRetainedStaticContext());
        return let;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator it = getSequence().iterate(context);
        context.setLocalVariable(slotNumber, indexed
                ? context.getConfiguration().obtainOptimizer().makeIndexedValue(it)
                : SequenceExtent.makeSequenceExtent(it));
        return getAction().iterate(context);
    }
}
