package com.alvilia.collect;

import java.util.Map;

/**
 * Refers to the map by index rather than holding the key and value, so an insertion or removal
 * that shifts slots changes which pair it denotes.
 */
final class SortedArrayMapEntry implements Map.Entry {
    
    private int index;
    private SortedArrayMap owner;
    
    public SortedArrayMapEntry(
        final SortedArrayMap m,
        final int mapIndex) {
        owner = m;
        index = mapIndex;
    }
    
    public final Object getValue() {
        return owner.values[index];
    }
    
    public final Object setValue(Object value) {
        Object prev = owner.values[index];
        owner.values[index] = value;
        return prev;
    }
    
    @SuppressWarnings("unchecked")
    public final Object getKey() {
        return (Comparable) owner.keys[index];
    }
}
