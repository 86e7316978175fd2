// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

public abstract class VariableReference extends Expression {

    protected Binding binding;
    private SequenceType staticType;

    public VariableReference(Binding binding) {
        this.binding = binding;
    }

    public Binding getBinding() {
        return binding;
    }

    public void fixup(Binding newBinding) {
        binding = newBinding;
    }

    /**
     * constantValue is ignored in this stub, unlike Saxon's VariableReference, which keeps it as
     * the reference's known constant value.
     */
    public void setStaticType(SequenceType type, GroundedValue constantValue, int properties) {
        staticType = type;
        setStaticProperty(properties);
    }

    private SequenceType getType() {
        return staticType != null ? staticType : binding.getRequiredType();
    }

    public ItemType getItemType() {
        return getType() == null ? AnyItemType.getInstance() : getType().getPrimaryType();
    }

    protected int computeCardinality() {
        return getType() == null ? StaticProperty.ALLOWS_ZERO_OR_MORE : getType().getCardinality();
    }

    public int getNetCost() {
        return 0;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context).iterate();
    }

    public boolean equals(Object other) {
        return other instanceof VariableReference && ((VariableReference) other).binding == binding;
    }

    public int hashCode() {
        return System.identityHashCode(binding);
    }
}
