/*
 * Walks the keys of a KeySetView's map in ascending sorted order, checking the map's live count on
 * every step.
 */
package com.alvilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class KeyIterator implements Iterator {
    private int index;
    private KeySetView keySet;
    
    KeyIterator(KeySetView keySet) {
        this.keySet = keySet;
        this.index = 0;
    }
    
    public final boolean hasNext() {
        if (index < keySet.map.count) return true;
        return false;
    }
    
    public final void remove() {
        // next leaves index one past the key it returned; stepping back removes that key and lands
        // where the following key shifts into.
        keySet.map.removeAt(--index);
    }
    
    public final Object next() {
        if (index >= keySet.map.count) throw new NoSuchElementException();
        return (Comparable) keySet.map.keys[index++];
    }
}
