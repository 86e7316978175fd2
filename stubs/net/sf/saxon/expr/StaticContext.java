// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.lib.NamespaceConstant;

public interface StaticContext {

    PackageData getPackageData();

    default String getDefaultCollationName() {
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }
}
