// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.type.SimpleType;

public class AttributeInfo {

    private final NodeName name;
    private final SimpleType type;
    private final String value;
    private final Location location;
    private final int properties;

    public AttributeInfo(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
        this.name = name;
        this.type = type;
        this.value = value.toString();
        this.location = location;
        this.properties = properties;
    }

    public NodeName getNodeName() {
        return name;
    }

    public SimpleType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Location getLocation() {
        return location;
    }

    public int getProperties() {
        return properties;
    }
}
