// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import java.util.HashMap;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public abstract class BuiltInFunctionSet implements FunctionLibrary {

    private final HashMap<String, Class<? extends SystemFunction>> functionTable =
            new HashMap<String, Class<? extends SystemFunction>>();

    /**
     * Only the implementing class is kept for each name and arity; Saxon's table also records
     * argument and result types and other function properties.
     */
    protected void register(String name, int minArity, int maxArity, Class<? extends SystemFunction> implementation) {
        for (int arity = minArity; arity <= maxArity; arity++) {
            functionTable.put(name + "#" + arity, implementation);
        }
    }

    public SystemFunction makeFunction(String name, int arity) throws XPathException {
        Class<? extends SystemFunction> implementation = functionTable.get(name + "#" + arity);
        if (implementation == null) {
            throw new XPathException("Unknown system function " + name + "#" + arity, "XPST0017");
        }
        try {
            SystemFunction function = implementation.getDeclaredConstructor().newInstance();
            function.setFunctionName(new StructuredQName("", getNamespace(), name));
            function.setArity(arity);
            return function;
        } catch (ReflectiveOperationException e) {
            throw new XPathException(e);
        }
    }

    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        StructuredQName name = functionName.getComponentName();
        if (!name.getURI().equals(getNamespace()) || !functionTable.containsKey(name.getLocalPart() + "#" + functionName.getArity())) {
            return null;
        }
        SystemFunction function = makeFunction(name.getLocalPart(), functionName.getArity());
        function.setFunctionName(name);
        function.setRetainedStaticContext(new RetainedStaticContext(staticContext));
        return function;
    }

    public String getNamespace() {
        return NamespaceConstant.FN;
    }
}
