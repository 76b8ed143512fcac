/*
 * Walks an EntrySetView's backing entries by position and wraps each index in a new ArrayMapEntry.
 * remove steps the index back and deletes that slot, so the following element shifts into it and
 * is returned next.
 */
package com.alvilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ElementIterator implements Iterator
{
    private int index;

    private EntrySetView owner;

    ElementIterator(EntrySetView owner)
    {
        this.owner = owner;
        this.index = 0;
    }

    public final boolean hasNext()
    {
        if (index < owner.entries.count)
            return true;
        return false;
    }

    public final void remove()
    {
        owner.entries.removeAt(--index);
    }

    public final Object next()
    {
        if (index >= owner.entries.count)
            throw new NoSuchElementException();
        return new ArrayMapEntry(owner.entries, index++);
    }
}
