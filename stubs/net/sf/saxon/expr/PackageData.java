// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.trans.TypeAliasManager;
import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.instruct.GlobalVariable;

public class PackageData {

    private final Configuration config;
    private final int localLicenseId = -1;
    private TypeAliasManager typeAliasManager;

    public PackageData(Configuration config) {
        this.config = config;
    }

    public AccumulatorRegistry getAccumulatorRegistry() {
        // Always null in this stub, whereas Saxon's PackageData returns the registry set on it
        // with setAccumulatorRegistry.
        return null;
    }

    public Configuration getConfiguration() {
        return config;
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

    public String getTargetEdition() {
        return config.getEditionCode();
    }

    private final List<GlobalVariable> globalVariables = new ArrayList<GlobalVariable>();

    public List<GlobalVariable> getGlobalVariableList() {
        return globalVariables;
    }
}
