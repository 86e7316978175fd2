// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;

public class AttributeLocation implements Location {

    private final Location location;

    /**
     * Both names are dropped here; Saxon's class keeps and reports them alongside the position.
     */
    public AttributeLocation(StructuredQName elementName, StructuredQName attributeName, Location location) {
        this.location = location;
    }

    public String getSystemId() {
        return location == null ? null : location.getSystemId();
    }

    public String getPublicId() {
        return location == null ? null : location.getPublicId();
    }

    public int getLineNumber() {
        return location == null ? -1 : location.getLineNumber();
    }

    public int getColumnNumber() {
        return location == null ? -1 : location.getColumnNumber();
    }
}
