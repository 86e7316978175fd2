package com.welromex.ee.bytecode.util;

/**
 * This class is to do with tracking labels within the generated code. It provides
 * the labels to be used when calling "placeLabel", and other methods that require a label,
 * and records whether each label has been used as the target of a branch.
 */


public class LabelInfo {
    String name;
    NamedLabel theLabel;
    boolean isUsed = false, isMarked = false;

    public NamedLabel label() {
        // Asking for the label is taken to mean it is a branch target, so any call marks it as
        // used.
        isUsed = true;
        return theLabel;
    }

    /**
     * Determine whether this label has been used, because it was the target of a branch
     * @return true if the label has been used.
     */

    public boolean isUsed() {
        return isUsed;
    }

}
