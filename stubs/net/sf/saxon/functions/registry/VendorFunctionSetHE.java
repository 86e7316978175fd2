// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class VendorFunctionSetHE extends BuiltInFunctionSet {

    private static final VendorFunctionSetHE THE_INSTANCE = new VendorFunctionSetHE();

    private VendorFunctionSetHE() {
        // Only this one function is registered, unlike Saxon's fuller vendor set.
        register("map-untyped-contains", 2, 2, MapUntypedContains.class);
    }

    public static VendorFunctionSetHE getInstance() {
        return THE_INSTANCE;
    }

    public String getNamespace() {
        return "http://saxon.sf.net/";
    }

    public static class MapUntypedContains extends MapFunctionSet.MapContains {

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            AtomicValue key = (AtomicValue) arguments[1].head();
            ConversionResult d = key instanceof UntypedAtomicValue
                    ? BuiltInAtomicType.DOUBLE.getStringConverter(null).convert(key) : null;
            return BooleanValue.get(super.call(context, arguments) == BooleanValue.TRUE
                    || d instanceof AtomicValue && ((HashTrieMap) arguments[0].head()).get((AtomicValue) d) != null);
        }
    }
}
