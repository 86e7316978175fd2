// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.RebindingMap;

public class GlobalVariableReference extends VariableReference {

    public GlobalVariableReference(GlobalVariable binding) {
        super(binding);
    }

    public Expression copy(RebindingMap rebindings) {
        GlobalVariableReference ref = new GlobalVariableReference((GlobalVariable) binding);
        ref.setStaticProperty(getSpecialProperties());
        return ref;
    }
}
