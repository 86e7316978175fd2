// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.trans.XPathException;

public class XQueryFunctionLibrary implements FunctionLibrary {

    private final Map<String, XQueryFunction> functions = new LinkedHashMap<String, XQueryFunction>();

    public XQueryFunctionLibrary(Configuration config) {
    }

    public void declareFunction(XQueryFunction function) throws XPathException {
        // Functions are keyed by name only, so two functions with one name and different arities
        // clash here, although XQuery and Saxon allow them.
        String key = function.getFunctionName().getEQName();
        XQueryFunction existing = functions.putIfAbsent(key, function);
        if (existing != null && existing != function) {
            throw new XPathException("Duplicate function " + function.getFunctionName().getDisplayName(), "XQST0034");
        }
    }

    public Iterator<XQueryFunction> getFunctionDefinitions() {
        return functions.values().iterator();
    }
}
