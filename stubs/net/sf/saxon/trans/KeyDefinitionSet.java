// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.om.StructuredQName;

public class KeyDefinitionSet {

    private final StructuredQName keyName;
    private final List<KeyDefinition> keyDefinitions = new ArrayList<KeyDefinition>();

    public KeyDefinitionSet(StructuredQName keyName) {
        this.keyName = keyName;
    }

    public StructuredQName getKeyName() {
        return keyName;
    }

    public void addKeyDefinition(KeyDefinition keyDef) {
        keyDefinitions.add(keyDef);
    }

    public List<KeyDefinition> getKeyDefinitions() {
        return keyDefinitions;
    }
}
