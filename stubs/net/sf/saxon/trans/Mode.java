// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Component;

public abstract class Mode {

    private Component declaringComponent;

    public Component getDeclaringComponent() {
        if (declaringComponent == null) {
            declaringComponent = Component.makeComponent(this, Visibility.PRIVATE, null, null);
        }
        return declaringComponent;
    }
}
