// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class QueryModule {

    private final Configuration config;
    private final PackageData packageData;
    private final XQueryFunctionLibrary globalFunctionLibrary;
    private final Map<StructuredQName, GlobalVariable> variables = new LinkedHashMap<StructuredQName, GlobalVariable>();
    private Executable executable;
    private String moduleNamespace;

    public QueryModule(StaticQueryContext sqc) throws XPathException {
        config = sqc.getConfiguration();
        packageData = new PackageData(config);
        globalFunctionLibrary = new XQueryFunctionLibrary(config);
    }

    public Configuration getConfiguration() {
        return config;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    /**
     * Returns the module itself even for a library module, whereas Saxon returns the main module
     * at the top.
     */
    public QueryModule getTopLevelModule() {
        return this;
    }

    public XQueryFunctionLibrary getGlobalFunctionLibrary() {
        return globalFunctionLibrary;
    }

    public Executable getExecutable() {
        return executable;
    }

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public String getModuleNamespace() {
        return moduleNamespace;
    }

    public void setModuleNamespace(String uri) {
        moduleNamespace = uri;
    }

    /**
     * Ignores the flag, which Saxon records for the module.
     */
    public void setIsMainModule(boolean main) {
    }

    public int getRevalidationMode() {
        return Validation.STRIP;
    }

    public void declareVariable(GlobalVariable var) throws XPathException {
        if (variables.putIfAbsent(var.getVariableQName(), var) != null) {
            throw new XPathException("Duplicate global variable $" + var.getVariableQName().getDisplayName(), "XQST0049");
        }
        packageData.getGlobalVariableList().add(var);
    }

    public Iterable<GlobalVariable> getGlobalVariables() {
        return variables.values();
    }

    public Iterator<GlobalVariable> getModuleVariables() {
        return variables.values().iterator();
    }

    /**
     * Both binding steps are empty here, so nothing is bound, unlike Saxon, which resolves calls
     * and references against the declarations.
     */
    public void bindUnboundFunctionCalls() {
    }

    public void bindUnboundVariables() {
    }
}
