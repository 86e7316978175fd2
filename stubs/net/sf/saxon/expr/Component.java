// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.Visibility;

public class Component {

    private final Object actor;

    /**
     * The visibility and both packages are dropped here, while the engine's Component keeps them
     * for later lookup.
     */
    private Component(Object actor, Visibility visibility, StylesheetPackage containingPackage, StylesheetPackage declaringPackage) {
        this.actor = actor;
    }

    public static Component makeComponent(Object actor, Visibility visibility, StylesheetPackage containingPackage,
                                          StylesheetPackage declaringPackage) {
        return new Component(actor, visibility, containingPackage, declaringPackage);
    }

    public Object getActor() {
        return actor;
    }
}
