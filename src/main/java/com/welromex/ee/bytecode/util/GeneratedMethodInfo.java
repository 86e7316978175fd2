package com.welromex.ee.bytecode.util;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The state of one method being generated: its generator, labels, where the dynamic context is held,
 * and the locals holding the current sequence receiver.
 */
public class GeneratedMethodInfo {

    /**
     * Must be set before placeLabel or allocateLocal is called, since both use it directly.
     */
    public Generator currentGenerator;
    public boolean debug;
    private final ArrayList<LabelInfo> labels = new ArrayList<LabelInfo>();
    private int contextPosition;
    private boolean contextIsArgument;
    private final Stack<Integer> receivers = new Stack<Integer>();
    /**
     * A stack, so each nested xsl:iterate breaks to its own label.
     */
    private final Stack<LabelInfo> breakLabels = new Stack<LabelInfo>();

    /**
     * Get the generator of this method
     * @return the generator
     */
    public Generator getCurrentGenerator() {
        return currentGenerator;
    }

    /**
     * Make a new label in this method
     * @param name a name for diagnostics
     * @return the label, to be placed later with placeLabel
     */
    public LabelInfo newLabel(String name) {
        LabelInfo info = new LabelInfo();
        info.name = name;
        info.theLabel = new NamedLabel(name);
        labels.add(info);
        return info;
    }

    /**
     * Place a label at the current point of the code
     * @param label the label
     */
    public void placeLabel(LabelInfo label) {
        // An ASM label can mark only one position, so a second placement is refused.
        if (label.isMarked) {
            throw new IllegalStateException("Label " + label.name + " placed twice");
        }
        currentGenerator.mark(label.theLabel);
        label.isMarked = true;
    }

    /**
     * Check that every label used as a branch target has been placed
     */
    public void checkLabels() {
        for (LabelInfo label : labels) {
            // Only labels used as branch targets must be placed; unused labels may stay unplaced.
            if (label.isUsed && !label.isMarked) {
                throw new IllegalStateException("Label " + label.name + " used but not placed");
            }
        }
    }

    /**
     * Allocate a local variable
     * @param c the class of its values
     * @return the local variable's number
     */
    public int allocateLocal(Class c) {
        return currentGenerator.newLocal(c);
    }

    /**
     * Record where the dynamic context (XPathContext) is held
     * @param position the number of the argument or local variable
     * @param isArgument true if it is an argument of the method
     */
    public void pushContextVariableInfo(int position, boolean isArgument) {
        // Only one position is kept. A later call replaces the earlier one rather than stacking on
        // it.
        contextPosition = position;
        contextIsArgument = isArgument;
    }

    /**
     * Ask whether the dynamic context is an argument of the method
     * @return true if it is an argument, false if a local variable
     */
    public boolean isContextVariableAnArgument() {
        return contextIsArgument;
    }

    /**
     * Get the number of the argument or local variable holding the dynamic context
     * @return the position
     */
    public int getContextVariablePosition() {
        return contextPosition;
    }

    /**
     * Record the local variable holding the current receiver (-1: read it from the context)
     * @param position the local variable number
     */
    public void pushSequenceReceiverInfo(int position) {
        receivers.push(position);
    }

    /**
     * Forget the innermost receiver local
     */
    public void popSequenceReceiverInfo() {
        // Pushes and pops must pair; popping an empty stack throws EmptyStackException.
        receivers.pop();
    }

    /**
     * Get the local variable holding the current receiver
     * @return the local variable number, or -1 if the receiver is not held in a local
     */
    public int getSequenceReceiverPosition() {
        // An empty stack and a pushed -1 both mean "read the receiver from the context".
        return receivers.isEmpty() ? -1 : receivers.peek();
    }

    /**
     * Ask whether a new receiver has been pushed above the method's own entry and the saved original
     * receiver (so that popping it leaves the original to restore)
     * @return true if at least one pushed receiver is recorded
     */
    public boolean isSequenceReceiverInitialized() {
        // The first two entries are the method's own entry and the saved original. For example,
        // after three pushes the size is 3, so this returns true.
        return receivers.size() > 2;
    }

    /**
     * Get the stack of labels to which xsl:break jumps, innermost xsl:iterate on top
     * @return the stack
     */
    public Stack<LabelInfo> getXslIterateBreakLabelStack() {
        return breakLabels;
    }
}
