// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;

public class LocalVariableReference extends VariableReference {

    public LocalVariableReference(LocalBinding binding) {
        super(binding);
    }

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_LOCAL_VARIABLES;
    }

    public Expression copy(RebindingMap rebindings) {
        Binding b = rebindings.get(binding);
        return new LocalVariableReference((LocalBinding) (b == null ? binding : b));
    }
}
