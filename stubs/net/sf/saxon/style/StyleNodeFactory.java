// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;

public class StyleNodeFactory {

    public StyleNodeFactory(Configuration config, Compilation compilation) {
    }
}
