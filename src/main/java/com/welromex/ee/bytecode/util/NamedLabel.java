package com.welromex.ee.bytecode.util;

import org.objectweb.asm.Label;

/**
 * An ASM label that carries a name, so that listings and label checks can say which label is meant.
 */
public class NamedLabel extends Label {

    private final String name;

    /**
     * Create a label with a name
     * @param name the name, used only for diagnostics
     */
    public NamedLabel(String name) {
        this.name = name;
    }

    /**
     * Get the name of the label
     * @return the name given when the label was created
     */
    public String toString() {
        // Listings and label errors print this name. It is null if the label was created with
        // null.
        return name;
    }
}
