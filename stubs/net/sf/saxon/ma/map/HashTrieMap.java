// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.map;

import java.util.LinkedHashMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public class HashTrieMap implements MapItem {

    private final LinkedHashMap<AtomicValue, GroundedValue> entries = new LinkedHashMap<AtomicValue, GroundedValue>();

    public GroundedValue get(AtomicValue key) {
        return entries.get(key);
    }

    public int size() {
        return entries.size();
    }

    public HashTrieMap addEntry(AtomicValue key, GroundedValue value) {
        HashTrieMap map = new HashTrieMap();
        map.entries.putAll(entries);
        map.entries.put(key, value);
        return map;
    }

    public void initialPut(AtomicValue key, GroundedValue value) {
        entries.put(key, value);
    }
}
