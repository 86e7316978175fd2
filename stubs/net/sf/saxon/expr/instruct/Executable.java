// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.parser.ICompilerService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;

public class Executable {

    private ICompilerService compilerService;

    /**
     * Ignored in this stub, whereas Saxon's Executable records the flag.
     */
    public void setSchemaAware(boolean aware) {
    }

    public void setCompilerService(ICompilerService service) {
        compilerService = service;
    }

    public ICompilerService obtainCompilerService() {
        if (compilerService == null) {
            compilerService = config.makeCompilerService(50);
        }
        return compilerService;
    }

    private final Configuration config;
    protected PackageData topLevelPackage;
    private GlobalContextRequirement globalContextRequirement;
    private final List<QueryLibrary> queryLibraryModules = new ArrayList<QueryLibrary>();

    public Executable(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * The library is dropped here, whereas Saxon's Executable keeps it for function lookup.
     */
    public void setFunctionLibrary(FunctionLibraryList functionLibrary) {
    }

    public void setTopLevelPackage(PackageData pack) {
        topLevelPackage = pack;
    }

    public Iterable<PackageData> getPackages() {
        return topLevelPackage == null ? Collections.emptyList() : Collections.singletonList(topLevelPackage);
    }

    public GlobalContextRequirement getGlobalContextRequirement() {
        return globalContextRequirement;
    }

    public void addQueryLibraryModule(QueryLibrary module) {
        queryLibraryModules.add(module);
    }

    public void fixupQueryModules(QueryModule main) throws XPathException {
        for (QueryLibrary lib : queryLibraryModules) {
            lib.link(main);
        }
    }
}
