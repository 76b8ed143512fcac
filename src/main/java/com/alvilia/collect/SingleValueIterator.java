/*
 * Iterator over exactly one value, which may be null. It yields that value once and then reports
 * no more elements.
 */
package com.alvilia.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class SingleValueIterator implements Iterator
{
    private Object value;
    private boolean consumed;

    SingleValueIterator(Object value)
    {
        this.value = value;
    }

    public final boolean hasNext()
    {
        return !consumed;
    }

    public final Object next()
    {
        if(consumed)
            throw new NoSuchElementException();

        consumed = true;

        return value;
    }

    public final void remove()
    {
        // Removal is not supported.
        throw new UnsupportedOperationException();
    }
}
