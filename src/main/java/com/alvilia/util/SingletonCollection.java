/*
 * Holds one fixed value and exposes it through both the List and Set interfaces, so one object can
 * go to code that expects either. Every read is answered from the single field: size is 1, get
 * accepts only index 0, indexOf and lastIndexOf reduce to contains, and iteration goes through a
 * new SingleElementIterator over that field. The element reference is final and set once by the
 * constructor, so the contents never change.
 */
package com.alvilia.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;


/**
 * Fixed one-element collection that is both a List and a Set; every mutator throws, and the
 * element may be null.
 */
public final class SingletonCollection implements List, Set
{
    /**
     * The only state; it may be null, and no method ever reassigns it.
     */
    private final Object element;

    public SingletonCollection(Object element)
    {
        this.element = element;
    }

    public final boolean add(Object object)
    {
        throw new UnsupportedOperationException();
    }

    public final void add(int index, Object element)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(int index, Collection c)
    {
        throw new UnsupportedOperationException();
    }

    public final void clear()
    {
        throw new UnsupportedOperationException();
    }

    public final Spliterator spliterator()
    {
        // The spliterator is built over this collection's iterator and size; ordered and distinct
        // both hold trivially for one element.
        return Spliterators.spliterator(this, Spliterator.ORDERED | Spliterator.DISTINCT);
    }

    public final boolean contains(Object object)
    {
        // The identity check lets a null element match a null argument.
        if (element == object || (element != null && element.equals(object)))
        {
            return true;
        }
        return false;
    }

    public final boolean containsAll(Collection collection)
    {
        throw new UnsupportedOperationException();
    }

    public final Object get(int index)
    {
        // Any other index, negative or larger, throws, e.g. get(1) and get(-1) both fail.
        if (0 != index)
        {
            throw new IndexOutOfBoundsException();
        }
        return element;
    }

    public final int indexOf(Object object)
    {
        if (this.contains(object)) return 0;
        return -1;
    }

    public final boolean isEmpty()
    {
        // Always false, because the constructor always stores exactly one element, even when it is
        // null.
        return false;
    }

    public final Iterator iterator()
    {
        // A new iterator is made on each call, so separate traversals never share a position.
        return new SingleElementIterator(element);
    }

    public final int lastIndexOf(Object object)
    {
        // With one element the first and last positions coincide, so this gives 0 or -1 exactly as
        // indexOf does.
        return indexOf(object);
    }

    public final ListIterator listIterator()
    {
        throw new UnsupportedOperationException();
    }

    public final ListIterator listIterator(int index)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean remove(Object object)
    {
        throw new UnsupportedOperationException();
    }

    public final Object remove(int index)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean removeAll(Collection collection)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean retainAll(Collection collection)
    {
        throw new UnsupportedOperationException();
    }

    public final Object set(int index, Object object)
    {
        throw new UnsupportedOperationException();
    }

    public final int size()
    {
        return 1;
    }

    public final List subList(int fromIndex, int toIndex)
    {

        // Only the full range (0,1) and the empty range (0,0) are valid for a single element.
        if (0 == fromIndex && 1 == toIndex)
        {
            // The full range returns the same unmodifiable object instead of a copy.
            return this;
        }
        else if (0 == fromIndex && 0 == toIndex)
        {
            return Collections.emptyList();
        }

        throw new IndexOutOfBoundsException();
    }

    public final Object[] toArray()
    {
        // A new array is made on each call, so callers can change it without affecting this
        // collection.
        return new Object[]{element};
    }

    /**
     * Follows the Collection contract: an empty array is replaced by a new one-slot array of the
     * same runtime type.
     */
    public final Object[] toArray(Object[] array)
    {
        if (array.length < 1)
        {
            @SuppressWarnings("unchecked")
            Class<Object[]> klass = (Class<Object[]>) array.getClass();
            // Using the argument's component type keeps, e.g., a String[] argument producing a
            // String[] result; an element of another type would then fail the store below with
            // ArrayStoreException.
            array = (Object[]) Array.newInstance(klass.getComponentType(), 1);
        }
        array[0] = element;
        // A larger array gets null after the element, marking the end for callers.
        if (array.length > 1)
        {
            array[1] = null;
        }
        return array;
    }
}
