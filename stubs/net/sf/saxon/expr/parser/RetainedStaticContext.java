// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;

public class RetainedStaticContext {

    private final Configuration config;
    private final PackageData packageData;
    private final String defaultCollationName;
    private final String staticBaseURI;

    /**
     * Only the configuration, package data, default collation and base URI are copied; Saxon also
     * keeps the in-scope namespaces.
     */
    public RetainedStaticContext(StaticContext sc) {
        config = sc.getConfiguration();
        packageData = sc.getPackageData();
        defaultCollationName = sc.getDefaultCollationName();
        staticBaseURI = sc.getStaticBaseURI();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    public String getStaticBaseURI() {
        return staticBaseURI;
    }
}
