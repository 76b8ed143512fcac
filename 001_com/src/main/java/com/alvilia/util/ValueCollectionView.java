package com.alvilia.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Live view of a SortedArrayMap's values, in ascending key order, because values[i] belongs to
 * keys[i]. Removal through the iterator removes the whole mapping.
 */
final class ValueCollectionView extends AbstractCollection {
    final SortedArrayMap map;

    ValueCollectionView(SortedArrayMap map) {
        this.map = map;
    }

    public final int size() {
        return map.size();
    }

    public final void clear() {
        map.clear();
    }

    public final Iterator iterator() {
        return new Iterator() {
            private int index = 0;

            // The count is reread on each call, so removals made through this iterator are seen.
            public boolean hasNext() {
                return index < map.count;
            }

            public Object next() {
                if (index >= map.count) throw new NoSuchElementException();
                return map.values[index++];
            }

            public void remove() {
                // Steps back so the value shifted into the removed slot is not skipped.
                map.removeAt(--index);
            }
        };
    }
}
