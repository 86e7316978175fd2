// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;

public interface SchemaURIResolver {

    void setConfiguration(Configuration config);
}
