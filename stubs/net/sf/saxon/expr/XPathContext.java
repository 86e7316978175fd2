// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

public interface XPathContext {

    Configuration getConfiguration();

    XPathContext newCleanContext();

    int getImplicitTimezone();
}
