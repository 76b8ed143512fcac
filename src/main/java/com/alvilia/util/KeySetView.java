/*
 * Presents a SortedArrayMap's keys as a Set backed by the map itself. Lookups, removals and clear
 * go straight to the map, and added keys get null values. KeyIterator reads the shared map field
 * to step through the sorted keys. The array conversions and the bulk operations other than addAll
 * throw UnsupportedOperationException.
 */
package com.alvilia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

final class KeySetView implements Set {
    final SortedArrayMap map;
    
    KeySetView(SortedArrayMap map) {
        this.map = map;
    }
    
    private boolean addKey(Comparable key) {
        boolean ret;
        // Inserts with a null value only when the key is absent, so an existing mapping keeps its
        // value; returns true only when a key was inserted.
        if (!(ret = map.containsKey(key))) map.insertEntry(key, null);
        return !ret;
    }
    
    public final boolean addAll(Collection other) {
        Iterator iterator = other.iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            // Each element must be Comparable or the cast throws ClassCastException; changed stays
            // true once any element was new.
            if (addKey((Comparable) iterator.next())) changed = true;
        }
        
        return changed;
    }
    
    public final void clear() {
        map.clear();
    }
    
    public final boolean contains(Object o) {
        return map.containsKey(o);
    }
    
    public final boolean isEmpty() {
        return map.isEmpty();
    }
    
    public final Iterator iterator() {
        return new KeyIterator(this);
    }
    
    public final boolean remove(Object o) {
        if (!map.containsKey(o)) return false;
        map.remove(o);
        return true;
    }
    
    public final int size() {
        return map.size();
    }
    
    /** NOT AVAILABLE */
    public final Object[] toArray() {
        throw new UnsupportedOperationException();
    }
    
    /** NOT AVAILABLE */
    public final Object[] toArray(Object[] a) {
        throw new UnsupportedOperationException();
    }
    
    /** NOT AVAILABLE */
    public final boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }
    
    /** NOT AVAILABLE */
    public final boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }
    
    /** NOT AVAILABLE */
    public final boolean containsAll(Collection c) {
        throw new UnsupportedOperationException();
    }
    
    public final boolean add(Object o) {
        return addKey((Comparable) o);
    }
}
