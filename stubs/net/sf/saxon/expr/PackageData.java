// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.TypeAliasManager;

public class PackageData {

    private final Configuration config;
    private final int localLicenseId = -1;
    private TypeAliasManager typeAliasManager;

    public PackageData(Configuration config) {
        this.config = config;
    }

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    public TypeAliasManager obtainTypeAliasManager() {
        if (typeAliasManager == null) {
            typeAliasManager = config.makeTypeAliasManager();
        }
        return typeAliasManager;
    }
}
