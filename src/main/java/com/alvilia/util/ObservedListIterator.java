/*
 * Iterates an ElementStore's contents by position, reading its count and elements on every call,
 * so changes made meanwhile are seen.
 */
package com.alvilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ObservedListIterator implements Iterator {

    ObservedListIterator(final ElementStore elementStore) {
        this.elementStore = elementStore;
        this.index = 0;
    }

    public final boolean hasNext() {
        boolean b;
        if (this.index < this.elementStore.contents.count) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    public final Object next() {
        final ElementStore elementStore;
        if (this.index >= (elementStore = this.elementStore).contents.count) {
            throw new NoSuchElementException();
        }
        return this.elementStore.contents.elements[this.index++];
    }

    public final void remove() {
        // Steps back to the slot last returned by next and passes that position, boxed as an
        // Integer, to the contents' remove.
        this.elementStore.contents.remove(Integer.valueOf(--this.index));
    }

    private ElementStore elementStore;
    private int index;
}
