// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;

public class IndependentContext implements StaticContext {

    private final PackageData packageData;

    public IndependentContext(Configuration config) {
        packageData = new PackageData(config);
    }

    public PackageData getPackageData() {
        return packageData;
    }
}
