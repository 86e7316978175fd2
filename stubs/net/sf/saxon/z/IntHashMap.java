// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.z;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps int-keyed values in a boxed java.util.HashMap; an absent key gives null.
 */
public class IntHashMap<V> {

    private final HashMap<Integer, V> map = new HashMap<Integer, V>();

    public V get(int key) {
        return map.get(key);
    }

    public void put(int key, V value) {
        map.put(key, value);
    }

    public Iterator<V> valueIterator() {
        return map.values().iterator();
    }

    public IntIterator keyIterator() {
        Iterator<Integer> keys = map.keySet().iterator();
        return new IntIterator() {
            public boolean hasNext() {
                return keys.hasNext();
            }

            public int next() {
                return keys.next();
            }
        };
    }

    public Collection<V> valueSet() {
        return map.values();
    }
}
