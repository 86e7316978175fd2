// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.value.SequenceType;

public class Accumulator {

    private StructuredQName accumulatorName;

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public void setAccumulatorName(StructuredQName name) {
        accumulatorName = name;
    }

    public void setType(SequenceType type) {
    }

    public void setPreDescentRules(SimpleMode rules) {
    }

    public void setInitialValueExpression(Expression exp) {
    }

    public void setSlotManagerForInitialValueExpression(SlotManager map) {
    }

    public void setUniversallyApplicable(boolean universal) {
    }

    public void setDeclaringComponent(Component component) {
    }
}
