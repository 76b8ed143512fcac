/*
 * A List that forwards every call to a wrapped list and reports changes to java.util.Observable
 * observers. Mutators call fireChanged after changing the list, and the object is also an Observer
 * that relays another Observable's notifications. Iterators and subList views come straight from
 * the wrapped list, so changes made through them send no notification.
 */
package com.alvilia.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

public class ObservableList2 extends Observable implements List, Observer
{
    protected List list;

    // list must not be null
    public ObservableList2(List list)
    {
        // The wrapped list must start empty; a non-empty list is rejected with
        // UnsupportedOperationException.
        this.list = list;

        if(!this.list.isEmpty())
            throw new UnsupportedOperationException("Initial list must be empty!");
    }

    public boolean add(Object obj)
    {
        boolean res = list.add(obj);

        // Observers are told only when the list reports a change; the same holds for addAll and
        // remove(Object).
        if(res)
            fireChanged();

        return res;
    }

    protected final void fireChanged()
    {
        // notifyObservers does nothing unless the changed flag is set, and it clears the flag
        // afterwards. Direct notifications therefore pass a null argument.
        setChanged();
        notifyObservers();
    }

    public void add(int index, Object element)
    {
        list.add(index, element);

        fireChanged();
    }

    public boolean addAll(Collection c)
    {
        boolean res = list.addAll(c);

        if(res)
            fireChanged();

        return res;
    }

    public boolean addAll(int index, Collection c)
    {
        boolean res = list.addAll(index, c);

        if(res)
            fireChanged();

        return res;
    }

    public void clear()
    {
        // Notifies even when the list was already empty; add(int), remove(int) and set also notify
        // unconditionally.
        list.clear();

        fireChanged();
    }

    public boolean contains(Object o)
    {
        return list.contains(o);
    }

    public boolean containsAll(Collection c)
    {
        return list.containsAll(c);
    }

    public Object get(int index)
    {
        return list.get(index);
    }

    public int indexOf(Object o)
    {
        return list.indexOf(o);
    }

    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    public Iterator iterator()
    {
        return list.iterator();
    }

    public int lastIndexOf(Object o)
    {
        return list.lastIndexOf(o);
    }

    public ListIterator listIterator()
    {
        return list.listIterator();
    }

    public ListIterator listIterator(int index)
    {
        return list.listIterator(index);
    }

    public boolean remove(Object o)
    {
        boolean res = list.remove(o);

        if(res)
            fireChanged();

        return res;
    }

    public Object remove(int index)
    {
        Object obj = list.remove(index);

        fireChanged();

        return obj;
    }

    public boolean removeAll(Collection c)
    {
        // Bulk removal is not supported, so removeAll and retainAll always throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    public Object set(int index, Object element)
    {
        Object obj = list.set(index, element);

        fireChanged();

        return obj;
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

    // Remember to register the observable to be notified of changes
    public void update(Observable obs, Object obj)
    {
        // Relays with the source Observable as the argument, which lets observers tell a relayed
        // change from a direct one, where the argument is null.
        setChanged();
        notifyObservers(obs);
    }

    @Override
    public String toString()
    {
        return list.toString();
    }
}
