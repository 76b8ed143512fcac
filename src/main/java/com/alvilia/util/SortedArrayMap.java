package com.alvilia.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Keys are kept in ascending compareTo order in keys[0..count), and values[i] belongs to keys[i].
 * Slots from count upward are unused.
 */
public final class SortedArrayMap implements Serializable, Map {
    Object[] keys;
    Object[] values;
    int count = 0;
    
    public SortedArrayMap() {
        this(8);
    }
    
    public SortedArrayMap(int capacity) {
        keys = newArray(capacity);
        values = newArray(capacity);
    }
    
    
    /** Set value for a mapping of a key to a value. If the key already exists in the map, the new value replaces that value and the old one is returned. */
    public final Object insertEntry(Comparable key, Object value) {
        // binarysearch looks for key, and returns its index if it's found. if it's not found, the return value is -[location]-1;
        // since the location is never negative, a negative result always means not found
        int index;
        if ((index = binarySearch(key)) >= 0) {
            Object o = values[index];
            values[index] = value;
            return o;
        }
        int location = -index - 1;
        if (keys.length == count) {	// key table is full
            // A full table grows by 16 slots rather than doubling. With the default capacity of 8,
            // the ninth insert makes room for 24.
            Object[] nk = newArray(count + 16);
            Object[] nv = newArray(count + 16);
            
            // Copying into the new arrays around location leaves that slot free. Inserting at 3 of
            // 8 copies 0..2 to 0..2 and 3..7 to 4..8.
            if (location > 0) {
                System.arraycopy(keys, 0, nk, 0, location);
                System.arraycopy(values, 0, nv, 0, location);
            }
            
            if (location < count) {
                System.arraycopy(keys, location, nk, location + 1, count - location);
                System.arraycopy(values, location, nv, location + 1, count - location);
            }
            
            keys = nk;
            values = nv;
        } else {
            if (location < count) {
                // This shifts the tail up one in place. arraycopy handles the overlap as if
                // through a temporary copy.
                System.arraycopy(keys, location, keys, location + 1, count - location);
                System.arraycopy(values, location, values, location + 1, count - location);
            }
        }
        
        keys[location] = key;
        values[location] = value;
        count++;
        return null;
    }
    
    public final Object put(Object key, Object value) {
        return insertEntry((Comparable) key, value);
    }
    
    /** NOT AVAILABLE */
    public final void putAll(Map t) {
        throw new UnsupportedOperationException();
    }
    
    /** Remove a given entry from the map. */
    public final Object remove(Object key) {
        // Returns null both for an absent key and for a key mapped to null.
        Object old = lookup((Comparable) key);
        int index;
        if ((index = binarySearch((Comparable) key)) >= 0) {
            removeAt(index);
            return old;
        }
        
        return old;
    }
    
    /** Remove the given index from the arrays. */
    protected final void removeAt(int index) {
        // Later entries shift down over index. A last entry is dropped just by lowering count.
        if (index != count - 1) {
            System.arraycopy(keys, index + 1, keys, index, count - index - 1);
            System.arraycopy(values, index + 1, values, index, count - index - 1);
        }
        count--;
    }
    
    private static Object[] newArray(int size) {
        return (Object[]) Array.newInstance(Object.class, size);
    }
    
    /** Return a boolean indicating whether the given key is in the map. */
    public final boolean hasKey(Comparable key) {
        if (binarySearch(key) >= 0) return true;
        return false;
    }
    
    /** Look up the given key in the mapping, and return the associated value, or null if the key wasn't found. */
    public final Object get(Object key) {
        int index;
        if ((index = binarySearch((Comparable) key)) >= 0) {
            return values[index];
        }
        return null;
    }
    
    public final int size() {
        return count;
    }
    
    private int binarySearch(Comparable key) {
        int low = 0, high = count - 1;
        while (low <= high) {
            // Using >>> 1 keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            Comparable midVal = (Comparable) keys[mid];
            
            int cmp;
            if ((cmp = midVal.compareTo(key)) < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // The offset by one makes insertion point 0 give -1 rather than 0. Searching 6 among [2,
        // 5, 9] ends with low 2 and returns -3.
        return -(low + 1);  // key not found.
    }
    
    public final String toString() {
        if (count == 0) {
            return "{}";
        }
        
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        
        for (int i = 0; i < count; i++) {
            if (i != 0) buf.append(", ");
            buf.append(keys[i] + "=" + values[i]);
        }
        
        buf.append("}");
        return buf.toString();
    }
    
    public final boolean isEmpty() {
        if (count == 0) {
            return true;
        }
        return false;
    }
    
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        
        if (!(o instanceof SortedArrayMap)) {
            return false;
        }
        
        SortedArrayMap aMap = (SortedArrayMap) o;
        if (size() != aMap.size()) {
            return false;
        }
        
        // Both maps are sorted, so equal maps hold equal entries at the same positions and a
        // positional compare suffices.
        for (int i = 0; i < count; i++) {
            if (!keys[i].equals(aMap.keys[i])) {
                return false;
            }
            if (values[i] == null ? aMap.values[i] != null : !values[i].equals(aMap.values[i])) {
                return false;
            }
        }
        
        return true;
    }
    
    public final int hashCode() {
        int h = 0;
        for (int i = 0; i < count; i++) {
            h += keys[i].hashCode() ^ (values[i] == null ? 0 : values[i].hashCode());
        }
        return h;
    }
    
    public final void clear() {
        count = 0;
    }
    
    /** Returns true if the given key exists in the mapping. */
    public final boolean containsKey(Object key) {
        if (binarySearch((Comparable) key) >= 0) {
            return true;
        }
        return false;
    }
    
    /** Returns true if the given value exists in the mapping. */
    public final boolean containsValue(Object value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == null ? value == null : values[i].equals(value)) return true;
        }
        
        return false;
    }
    
    /** Returns a Set view of the entries in the map. */
    public final Set entrySet() {
        return new EntrySetView(this);
    }
    
    public final Object lookup(Comparable key) {
        int index;
        if ((index = binarySearch(key)) >= 0) {
            return values[index];
        }
        return null;
    }
    
    /** Return a set with all of the keys in the mapping. */
    public final Set keySet() {
        return new KeySetView(this);
    }
    
    /** Returns a Collection view of the values in the map. */
    public final Collection values() {
        return new ValueCollectionView(this);
    }
}
