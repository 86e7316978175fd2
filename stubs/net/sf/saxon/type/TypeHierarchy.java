// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.Configuration;

public class TypeHierarchy {

    protected final Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }
}
