/*
 * Exposes one slot of a SortedArrayMap as a Map.Entry, reading and writing the map's arrays at a
 * stored index.
 */
package com.alvilia.util;

import java.util.Map;

final class ArrayMapEntry implements Map.Entry {
    /**
     * Only the position is stored, so later inserts or removals shift which pair this entry sees.
     */
    private int index;
    private SortedArrayMap map;
    
    public ArrayMapEntry(SortedArrayMap map, int index) {
        this.map = map;
        this.index = index;
    }
    
    public final Object getValue() {
        return map.values[index];
    }
    
    public final Object setValue(Object newValue) {
        Object o = map.values[index];
        map.values[index] = newValue;
        return o;
    }
    
    public final Object getKey() {
        return (Comparable) map.keys[index];
    }
}
