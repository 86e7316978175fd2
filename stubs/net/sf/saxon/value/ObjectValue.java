// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;

public class ObjectValue implements Item {

    private final Object value;

    public ObjectValue(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    public String getStringValue() {
        return value.toString();
    }
}
