// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.trans.KeyManager;

public interface StaticContext {

    PackageData getPackageData();

    Configuration getConfiguration();

    String getDefaultCollationName();

    String getStaticBaseURI();

    KeyManager getKeyManager();

    void issueWarning(String message, Location locator);

    default RetainedStaticContext makeRetainedStaticContext() {
        return new RetainedStaticContext(this);
    }
}
