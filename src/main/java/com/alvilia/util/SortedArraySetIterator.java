/*
 * Walks a BuildFileSet by slot, reading count live and refusing to continue once the set is marked
 * unsorted, as after an append.
 */
package com.alvilia.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public final class SortedArraySetIterator implements Iterator {


    public SortedArraySetIterator(final BuildFileSet set) {
        this.set = set;
        this.index = 0;
    }

    public final boolean hasNext() {
        boolean b;
        if (this.index < this.set.count) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    public final void remove() {
        // Steps back to the element last returned, so removeAt shifts the following element into
        // the current index.
        this.set.removeAt(--this.index);
    }

    public final Object next() {
        if (!this.set.sorted) {
            throw new ConcurrentModificationException();
        }
        return this.set.get(this.index++);
    }

    private BuildFileSet set;
    private int index;

}
