// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class LetExpression extends BindingExpression {

    private boolean indexed;
    private boolean needsLazyEvaluation;

    public LetExpression() {
        super(OperandRole.SAME_FOCUS_ACTION, OperandRole.SAME_FOCUS_ACTION);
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

    /**
     * Empty here; Saxon uses the mode to choose how the bound value is evaluated.
     */
    public void setEvaluationMode(int mode) {
    }

    public void rebuildReferenceList(boolean force) {
    }

    protected int computeCardinality() {
        return getAction().getCardinality();
    }

    public Expression copy(RebindingMap rebindings) {
        LetExpression let = copyTo(new LetExpression(), rebindings);
        let.indexed = indexed;
        let.needsLazyEvaluation = needsLazyEvaluation;
        let.setRetainedStaticContext(getRetainedStaticContext());
        return let;
    }

    /**
     * Always evaluates the bound sequence eagerly, even when needsLazyEvaluation is set.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator it = getSequence().iterate(context);
        context.setLocalVariable(slotNumber, indexed
                ? context.getConfiguration().obtainOptimizer().makeIndexedValue(it)
                : SequenceExtent.makeSequenceExtent(it));
        return getAction().iterate(context);
    }
}
