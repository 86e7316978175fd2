// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.trans.KeyManager;

public class IndependentContext implements StaticContext {

    private final Configuration config;
    private final PackageData packageData;
    private final KeyManager keyManager = new KeyManager();
    private String baseURI;

    public IndependentContext(Configuration config) {
        this.config = config;
        packageData = new PackageData(config);
    }

    public Configuration getConfiguration() {
        return config;
    }

    public String getDefaultCollationName() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getStaticBaseURI() {
        return baseURI;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public void issueWarning(String message, Location locator) {
        config.getLogger().warning(message);
    }

    public PackageData getPackageData() {
        return packageData;
    }
}
