// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class UserFunctionParameter implements LocalBinding {

    private SequenceType requiredType;
    private StructuredQName variableQName;
    private int slotNumber;

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setRequiredType(SequenceType type) {
        requiredType = type;
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    /**
     * Empty in this stub, so nothing is recorded; Saxon marks the parameter as indexed.
     */
    public void setIndexedVariable() {
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }
}
