// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;

public class Compilation {

    private final PackageData packageData;

    public Compilation(PackageData packageData) {
        this.packageData = packageData;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    public static PreparedStylesheet compileSingletonPackage(Configuration config, CompilerInfo compilerInfo, Source source)
            throws XPathException {
        throw new XPathException("The stand-in has no XSLT compiler");
    }
}
