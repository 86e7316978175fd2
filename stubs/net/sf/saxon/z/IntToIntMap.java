// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.z;

import java.util.HashMap;

public class IntToIntMap {

    private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

    /**
     * Fixed here; Saxon allows setDefaultValue.
     */
    public int getDefaultValue() {
        return Integer.MAX_VALUE;
    }

    public int get(int key) {
        Integer value = map.get(key);
        return value == null ? getDefaultValue() : value;
    }

    public void put(int key, int value) {
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }
}
