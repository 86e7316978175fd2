// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

public class StaticQueryContextFactory {

    public StaticQueryContext newStaticQueryContext(Configuration config) {
        return new StaticQueryContext(config, true);
    }
}
