// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

public class MapFunctionSet extends BuiltInFunctionSet {

    private static final MapFunctionSet THE_INSTANCE = new MapFunctionSet();

    private MapFunctionSet() {
        register("contains", 2, 2, MapContains.class);
    }

    public static MapFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/map";
    }

    public static class MapContains extends SystemFunction {

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // In this stub a map that is not a HashTrieMap fails with ClassCastException, while
            // Saxon's map:contains accepts any map.
            return BooleanValue.get(((HashTrieMap) arguments[0].head()).get((AtomicValue) arguments[1].head()) != null);
        }
    }
}
