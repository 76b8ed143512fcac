package com.alvilia.collect;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Keys are kept in ascending natural order in keys[0..size), and values[i] belongs to keys[i]. All
 * lookups binary-search keys, so keys must be mutually Comparable.
 */
public final class SortedArrayMap implements Map {

    Object[] keys;
    Object[] values;
    int size = 0;

    public SortedArrayMap() {
        this(8);
    }

    public SortedArrayMap(final int initialCapacity) {
        keys = newObjectArray(initialCapacity);
        values = newObjectArray(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    public final Object putValue(final Comparable key, final Object value) {
        // A negative result encodes the insertion point i as -(i + 1).
        int result = binarySearchKey(key);
        if (result >= 0) {
            Object prev = values[result];
            values[result] = value;
            return prev;
        } else {
            final Object aValue = value;
            final Comparable aKey = key;

            // gets the index to insert the new element into.
            int i = -result - 1;

            // we have to insert the element in sorted order.
            if (keys.length == size) {
                // No free slots at the end - allocate a new array
                Object[] newKeys = newObjectArray(size + 16);
                Object[] newValues = newObjectArray(size + 16);

                // Copies the prefix and the tail straight into place around the gap at i. E.g.
                // size 8, i 3: slots 0-2 stay, 3-7 move to 4-8, and the new capacity is 24.
                if (i > 0) {
                    System.arraycopy(keys, 0, newKeys, 0, i);
                    System.arraycopy(values, 0, newValues, 0, i);
                }
                if (i < size) {
                    System.arraycopy(keys, i, newKeys, i + 1, size - i);
                    System.arraycopy(values, i, newValues, i + 1, size - i);
                }
                keys = newKeys;
                values = newValues;
            } else {
                /* A free slot exists, make room to insert new element at i. */
                if (i < size) {
                    // arraycopy handles the overlapping shift right by one.
                    System.arraycopy(keys,   i, keys,   i + 1, size - i);
                    System.arraycopy(values, i, values, i + 1, size - i);
                }
            }
            keys[i] = aKey;
            values[i] = aValue;
            size++;
        }
        // Also null for a new key, so a new key cannot be told apart from replacing a null value.
        return null;
    }

    @SuppressWarnings("unchecked")
    public final Object remove(final Object object) {
        Comparable key = (Comparable) object;
        // Looked up before removal so that the old value can be returned; null when the key is
        // absent.
        Object prev = lookup(key);
        final int result = binarySearchKey(key);
        if (result >= 0) {
            removeAt(result);
        }
        return prev;
    }

    /**
     * Shifts both arrays left by one; the vacated last slot keeps its old references.
     */
    protected final void removeAt(final int index) {
        if (index != (size - 1)) {
            System.arraycopy(keys,   index + 1, keys,   index,
                             size - index - 1);
            System.arraycopy(values, index + 1, values, index,
                             size - index - 1);
        }
        size--;
    }

    private static Object[] newObjectArray(final int length) {
        return (Object[]) Array.newInstance(
                Object.class, length);
    }

    @SuppressWarnings("unchecked")
    public final Object get(final Object object) {
        final int result = binarySearchKey((Comparable)object);
        if (result >= 0) {
            return values[result];
        } else {
            return null;
        }
    }

    public final int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    private int binarySearchKey(final Comparable key) {
        int low = 0;
        int high = size - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            Comparable thisKey = (Comparable) keys[mid];
            int result = thisKey.compareTo(key);
            if (result < 0) {
                low = mid + 1;
            } else if (result > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);  // key not found.
    }

    @Override
    public final String toString() {
        if (size == 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        for (int i = 0; i < size; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(keys[i] + "=" + values[i]);
        }
        sb.append("}");
        return sb.toString();
    }

    public final boolean isEmpty() {
        if (size == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SortedArrayMap)) {
            return false;
        }
        final SortedArrayMap that = (SortedArrayMap) object;

        if (this.size() != that.size()) {
            return false;
        }

        // Comparing by position works because both maps keep their keys sorted.
        for (int i = 0; i < size; i++) {
            if (!this.keys[i].equals(that.keys[i])) {
                return false;
            }
            if (this.values[i] == null ? that.values[i] != null
                    : !this.values[i].equals(that.values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int h = 0;
        for (int i = 0; i < size; i++) {
            h += keys[i].hashCode() ^ (values[i] == null ? 0 : values[i].hashCode());
        }
        return h;
    }

    public final void clear() {
        // Only the size is reset; the arrays keep their old references.
        size = 0;
    }

    @SuppressWarnings("unchecked")
    public final boolean containsKey(final Object object) {
        final Comparable key = (Comparable) object;
        final int result = binarySearchKey(key);
        if (result >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean containsValue(Object object) {
        for (int i = 0; i < size; i++) {
            if (values[i] == null ? object == null : values[i].equals(object)) {
                return true;
            }
        }
        return false;
    }

    public final Set entrySet() {
        return new EntrySetView(this);
    }

    @SuppressWarnings("unchecked")
    public final Object lookup(final Comparable key) {
        final int result = binarySearchKey(key);
        if (result >= 0) {
            return values[result];
        } else {
            return null;
        }
    }

    public final Set keySet() {
        return new KeySetView(this);
    }

    public final void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    public final Collection values() {
        return new MapValues(this);
    }

    @SuppressWarnings("unchecked")
    public final Object put(Object key, Object value) {
        // A non-Comparable key throws ClassCastException.
        return putValue((Comparable)key, value);
    }
}
