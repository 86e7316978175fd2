// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public class FunctionLibraryList implements FunctionLibrary {

    private final List<FunctionLibrary> libraryList = new ArrayList<FunctionLibrary>();

    public void addFunctionLibrary(FunctionLibrary library) {
        libraryList.add(library);
    }

    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        for (FunctionLibrary library : libraryList) {
            Function f = library.getFunctionItem(functionName, staticContext);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
