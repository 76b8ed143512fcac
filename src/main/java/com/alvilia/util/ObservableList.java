/*
 * Wraps a List and notifies registered Observers after each mutating call, while queries pass
 * straight through. Each mutation is forwarded first, and then notifyChanged sets the changed flag
 * and broadcasts with no argument. Iterators, list iterators and subList views come from the
 * wrapped list, so changes made through them, or made to the wrapped list directly, raise no
 * notification. removeAll and retainAll throw UnsupportedOperationException.
 */
package com.alvilia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList extends Observable implements List
{
    protected List list;

    /**
     * The list is stored by reference, not copied, and a non-empty list is rejected with
     * UnsupportedOperationException.
     */
    public ObservableList(List list)
    {
        super();
        this.list = list;
        if (!list.isEmpty())
            throw new UnsupportedOperationException("Initial list must be empty!");
    }

    /**
     * Notifies only when the wrapped list reports a change, whereas the index add, clear,
     * remove(int) and set notify every time, even when clearing an empty list.
     */
    public boolean add(Object o)
    {
        boolean listChanged = list.add(o);
        if (listChanged)
            notifyChanged();
        return listChanged;
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged has run first, and it clears the
     * flag after notifying.
     */
    protected final void notifyChanged()
    {
        setChanged();
        notifyObservers();
    }

    public void add(int index, Object element)
    {
        list.add(index, element);
        notifyChanged();
    }

    public boolean addAll(Collection c)
    {
        boolean listChanged = list.addAll(c);
        if (listChanged)
            notifyChanged();
        return listChanged;
    }

    public boolean addAll(int index, Collection c)
    {
        boolean listChanged = list.addAll(index, c);
        if (listChanged)
            notifyChanged();
        return listChanged;
    }

    public void clear()
    {
        list.clear();
        notifyChanged();
    }

    public boolean contains(Object object)
    {
        return list.contains(object);
    }

    public boolean containsAll(Collection c)
    {
        return list.containsAll(c);
    }

    public Object get(int index)
    {
        return list.get(index);
    }

    public int indexOf(Object object)
    {
        return list.indexOf(object);
    }

    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    public Iterator iterator()
    {
        return list.iterator();
    }

    public int lastIndexOf(Object object)
    {
        return list.lastIndexOf(object);
    }

    public ListIterator listIterator()
    {
        return list.listIterator();
    }

    public ListIterator listIterator(int index)
    {
        return list.listIterator(index);
    }

    public boolean remove(Object object)
    {
        boolean listChanged = list.remove(object);
        if (listChanged)
            notifyChanged();
        return listChanged;
    }

    public Object remove(int index)
    {
        Object o = list.remove(index);
        notifyChanged();
        return o;
    }

    public boolean removeAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    public Object set(int index, Object element)
    {
        Object previousValue = list.set(index, element);
        notifyChanged();
        return previousValue;
    }

    public int size()
    {
        return list.size();
    }

    public List subList(int fromIndex, int toIndex)
    {
        return list.subList(fromIndex, toIndex);
    }

    public Object[] toArray()
    {
        return list.toArray();
    }

    public Object[] toArray(Object[] a)
    {
        return list.toArray(a);
    }

    /**
     * Has the same signature as Observer.update: it rebroadcasts to this list's observers and
     * passes the source Observable as the argument instead of null.
     */
    public void update(Observable observable, Object object)
    {
        setChanged();
        notifyObservers(observable);
    }

    @Override
    public String toString()
    {
        return list.toString();
    }
}
