// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.Visibility;

public class Component {

    private final Object actor;
    private final Visibility visibility;
    private final StylesheetPackage containingPackage;
    private final StylesheetPackage declaringPackage;

    private Component(Object actor, Visibility visibility, StylesheetPackage containingPackage, StylesheetPackage declaringPackage) {
        this.actor = actor;
        this.visibility = visibility;
        this.containingPackage = containingPackage;
        this.declaringPackage = declaringPackage;
    }

    public static Component makeComponent(Object actor, Visibility visibility, StylesheetPackage containingPackage,
                                          StylesheetPackage declaringPackage) {
        return new Component(actor, visibility, containingPackage, declaringPackage);
    }

    public Object getActor() {
        return actor;
    }
}
