// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.trans.XPathException;

public abstract class QueryLibrary extends QueryModule {

    public QueryLibrary(StaticQueryContext sqc) throws XPathException {
        super(sqc);
        setIsMainModule(false);
    }

    public abstract void link(QueryModule importer) throws XPathException;
}
