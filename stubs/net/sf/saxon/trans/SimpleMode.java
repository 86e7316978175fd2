// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SimpleMode {

    private final StructuredQName modeName;

    public SimpleMode(StructuredQName modeName) {
        this.modeName = modeName;
    }
}
