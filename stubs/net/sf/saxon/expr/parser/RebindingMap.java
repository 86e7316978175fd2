// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import java.util.IdentityHashMap;
import net.sf.saxon.expr.Binding;

public class RebindingMap {

    private final IdentityHashMap<Binding, Binding> map = new IdentityHashMap<Binding, Binding>();

    public void put(Binding oldBinding, Binding newBinding) {
        map.put(oldBinding, newBinding);
    }

    public Binding get(Binding oldBinding) {
        return map.get(oldBinding);
    }
}
