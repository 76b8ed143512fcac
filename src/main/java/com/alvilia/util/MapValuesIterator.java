package com.alvilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * MapValuesIterator: A simple iterator over the values of a sorted array
 * map.  Allows just forward traversal (next, hasNext), and removal of the
 * current element.
 *
 */
final class MapValuesIterator implements Iterator {

    private int cursor;
    private ValueCollectionView list;

    /**
     * Create an iterator for the specified map view.
     */
    MapValuesIterator(final ValueCollectionView mapValues) {
        list = mapValues;
        cursor = 0;
    }

    /**
     * Return true if there are more elements to return.
     */
    public final boolean hasNext() {
        // Reads the map's size on every call, so removals through remove() are seen.
        if (cursor < list.map.count) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the next element in the owner.
     */
    public final Object next() {
        if (cursor < list.map.count) {
            // Values come out in ascending key order, because values[i] belongs to keys[i].
            return list.map.values[cursor++];
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Remove the current element from the underlying map.
     */
    public final void remove() {
        // Removes the value last returned and steps back, so the next value is not skipped.
        list.map.removeAt(--cursor);
    }
}
