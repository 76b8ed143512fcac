package com.alvilia.collect;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * SortedArraySetIterator: A simple iterator over a SortedArraySet that can be
 * retrieved with the iterator method of that class.  Allows just
 * forward traversal (next, hasNext), and removal of the current element.
 *
 */
public final class SortedArraySetIterator implements Iterator {

    private int position;
    private SortedArraySet owner;

    /**
     * Create an iterator for the specified array set.
     */
    public SortedArraySetIterator(final SortedArraySet list) {
        owner = list;
        position = 0;
    }

    public final boolean hasNext() {
        if (position < owner.count) {
            return true;
        } else {
            return false;
        }
    }

    public final Object next() {
        // Throws if the owner became unsorted after an append. Past the end, elementAt throws
        // ArrayIndexOutOfBoundsException.
        if (owner.sorted) {
            return owner.elementAt(position++);
        } else {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Remove the current element from the underlying owner.
     */
    public final void remove() {
        // Removes the element last returned and steps back, so the element shifted into its slot
        // comes next.
        owner.removeAt(--position);
    }
}
