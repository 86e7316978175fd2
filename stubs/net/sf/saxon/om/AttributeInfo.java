// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class AttributeInfo {

    private final NodeName name;
    private final String value;

    public AttributeInfo(NodeName name, String value) {
        this.name = name;
        this.value = value;
    }

    public NodeName getNodeName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
