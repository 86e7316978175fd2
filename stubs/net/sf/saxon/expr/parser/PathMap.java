// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.Logger;

public class PathMap {

    private PathMapRoot contextDocumentRoot;

    public PathMapRoot getContextDocumentRoot() {
        return contextDocumentRoot;
    }

    public static class PathMapRoot {

        private boolean hasUnknownDependencies;

        public boolean hasUnknownDependencies() {
            return hasUnknownDependencies;
        }
    }

    public PathMap(Expression exp) {
        exp.addToPathMap(this, null);
    }

    public void diagnosticDump(Logger out) {
        throw new UnsupportedOperationException("PathMap.diagnosticDump");
    }

    public static class PathMapNodeSet {
    }
}
