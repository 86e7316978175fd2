// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class SpecificFunctionType implements ItemType {

    private SequenceType[] argumentTypes;
    private SequenceType resultType;

    public SpecificFunctionType() {
    }

    public SpecificFunctionType(SequenceType[] argumentTypes, SequenceType resultType) {
        this.argumentTypes = argumentTypes;
        this.resultType = resultType;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    public SequenceType getResultType() {
        return resultType;
    }
}
