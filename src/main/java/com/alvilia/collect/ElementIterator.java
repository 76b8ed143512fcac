/*
 * Walks a sorted array map by position, returning an entry view for each index.
 */
package com.alvilia.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ElementIterator implements Iterator
{
    private EntrySetView owner;
    private int index;

    ElementIterator(EntrySetView owner)
    {
        this.owner = owner;
        index = 0;
    }

    public final boolean hasNext()
    {
        return index < owner.map.size;
    }

    public final void remove()
    {
        // Stepping index back keeps the element that shifts down into the removed slot from being
        // skipped.
        owner.map.removeAt(--index);
    }

    public final Object next()
    {
        if(index >= owner.map.size)
            throw new NoSuchElementException();

        return new SortedArrayMapEntry(owner.map, index++);
    }
}
