// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;

public class StyleNodeFactory {

    private final Configuration config;
    private final Compilation compilation;

    public StyleNodeFactory(Configuration config, Compilation compilation) {
        this.config = config;
        this.compilation = compilation;
    }
}
