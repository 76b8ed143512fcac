/*
 * An Iterator that yields its single stored value, which may be null, exactly once. After that it
 * reports exhaustion and throws NoSuchElementException, and removal is not supported.
 */
package com.alvilia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class SingleElementIterator implements Iterator
{
    private Object value;

    private boolean consumed;

    SingleElementIterator(Object value)
    {
        this.value = value;
    }

    public final boolean hasNext()
    {
        if (consumed)
            return false;
        return true;
    }

    public final Object next()
    {
        if (consumed)
            throw new NoSuchElementException();
        consumed = true;
        return this.value;
    }

    public final void remove()
    {
        throw new UnsupportedOperationException();
    }
}
