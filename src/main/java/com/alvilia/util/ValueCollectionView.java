package com.alvilia.util;

import java.util.AbstractCollection;
import java.util.Iterator;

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
        return new MapValuesIterator(this);
    }
}
