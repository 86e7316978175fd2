// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

public class OperandRole {

    public static final int USES_NEW_FOCUS = 1;
    public static final int IN_CHOICE_GROUP = 2;
    public static final int CONSTRAINED_CLASS = 4;
    public static final int HIGHER_ORDER = 8;

    public static final OperandRole SAME_FOCUS_ACTION = new OperandRole(0, OperandUsage.TRANSMISSION);
    public static final OperandRole FOCUS_CONTROLLING_SELECT = new OperandRole(0, OperandUsage.NAVIGATION);
    public static final OperandRole FOCUS_CONTROLLED_ACTION = new OperandRole(USES_NEW_FOCUS | HIGHER_ORDER, OperandUsage.TRANSMISSION);
    public static final OperandRole INSPECT = new OperandRole(0, OperandUsage.INSPECTION);
    public static final OperandRole ABSORB = new OperandRole(0, OperandUsage.ABSORPTION);

    private final int properties;
    private final OperandUsage usage;

    public OperandRole(int properties, OperandUsage usage) {
        this(properties, usage, SequenceType.ANY_SEQUENCE);
    }

    /**
     * requiredType is ignored and not kept, unlike Saxon's OperandRole, which stores it and
     * returns it from getRequiredType.
     */
    public OperandRole(int properties, OperandUsage usage, SequenceType requiredType) {
        this.properties = properties;
        this.usage = usage;
    }

    public OperandUsage getUsage() {
        return usage;
    }

    public boolean hasSameFocus() {
        return (properties & USES_NEW_FOCUS) == 0;
    }

    public boolean isHigherOrder() {
        return (properties & HIGHER_ORDER) != 0;
    }

    public boolean isInChoiceGroup() {
        return (properties & IN_CHOICE_GROUP) != 0;
    }

    public boolean isConstrainedClass() {
        return (properties & CONSTRAINED_CLASS) != 0;
    }
}
