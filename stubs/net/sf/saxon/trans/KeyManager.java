// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import java.util.LinkedHashMap;
import java.util.Map;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;

public class KeyManager {

    private final Map<StructuredQName, KeyDefinitionSet> keyDefinitions =
            new LinkedHashMap<StructuredQName, KeyDefinitionSet>();

    /**
     * The reusable flag and configuration are ignored, and each definition is appended with no
     * check; Saxon rejects definitions of one key name that use different collations.
     */
    public void addKeyDefinition(StructuredQName keyName, KeyDefinition keydef, boolean reusable, Configuration config)
            throws XPathException {
        KeyDefinitionSet set = keyDefinitions.get(keyName);
        if (set == null) {
            set = new KeyDefinitionSet(keyName);
            keyDefinitions.put(keyName, set);
        }
        set.addKeyDefinition(keydef);
    }

    public KeyDefinitionSet getKeyDefinitionSet(StructuredQName qName) {
        return keyDefinitions.get(qName);
    }

    public int getNumberOfKeyDefinitions() {
        return keyDefinitions.size();
    }

    public KeyDefinitionSet findKeyDefinition(Pattern finder, Expression use, String collationName) {
        for (KeyDefinitionSet set : keyDefinitions.values()) {
            for (KeyDefinition def : set.getKeyDefinitions()) {
                if (def.getMatch().equals(finder) && def.getUse().equals(use) && def.getCollationName().equals(collationName)) {
                    return set;
                }
            }
        }
        return null;
    }
}
