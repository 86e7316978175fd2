package com.welromex.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;

/**
 * A mode of the professional edition: a named set of template rules.
 */
public class ModePE extends SimpleMode {

    /**
     * Create the mode with the given name.
     */
    public ModePE(StructuredQName modeName) {
        // Adds no rules or behaviour beyond those of SimpleMode.
        super(modeName);
    }
}
