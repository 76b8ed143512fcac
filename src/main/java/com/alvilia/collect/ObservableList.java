package com.alvilia.collect;

import java.util.Collection;
import java.util.List;
import java.util.Observable;

/**
 * A list of observables that observes each of its elements.
 *
 */
public class ObservableList extends ObservableList2 {
    
    /**
     * Construct an ObservableList backed by the given list.
     */
    public ObservableList(final List list) {
        super(list);
    }
    
    /**
     * Add a observable to the list.
     */
    public boolean addObservable(final Observable observable) {
        // This list registers as an observer only when super.add reports that the element was
        // added.
        final boolean ret = super.add(observable);
        if (ret) {
           observable.addObserver(this);
        }
        return ret;
     }
    
    /**
     * Add an observable to the list.
     */
    public final void insertObservable(int index, final Observable observable) {
        observable.addObserver(this);
        super.add(index, observable);
    }
    
    /**
     * Add all observables of the collection to the list.
     */
    public boolean addAll(final Collection collection) {
        // When super reports any change, every element of the collection is registered.
        final boolean ret = super.addAll(collection);
        if (ret) {
            for (Observable observable : (Collection<Observable>) collection) {
                observable.addObserver(this);
            }
        }
        return ret;
    }
    
    /**
     * Add all observables of the collection to the list.
     */
    public boolean addAll(final int index, final Collection collection) {
        final boolean ret = super.addAll(index, collection);
        if (ret) {
            for (Observable observable : (Collection<Observable>) collection) {
                observable.addObserver(this);
            }
        }
        return ret;
    }
    
    /**
     * Remove all entries.
     */
    public void clear() {
        // Deregisters while the elements are still reachable through list, before super clears it.
        for (Observable observable : (List<Observable>) list) {
            observable.deleteObserver(this);
        }
        super.clear();
    }
    
    /**
     * Remove an observable from the list
     */
    public boolean remove(final Object object) {
        final boolean ret = super.remove(object);
        if (ret) {
            final Observable observable = (Observable)object;
            observable.deleteObserver(this);
        }
        return ret;
        
    }
    
    public boolean removeAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }
    
    public boolean retainAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Replace the object at the specified index.
     * Return the old object from the slot.
     */
    public final Observable replaceObservable(int index, final Observable observable) {
        // The new observable is registered before the slot is replaced; the old one, if it is a
        // different observable, is deregistered afterwards.
        observable.addObserver(this);
        Observable oldRef = (Observable) super.set(index, observable);
        if (oldRef != observable) {
            oldRef.deleteObserver(this);
        }
        return oldRef;
    }

    /**
     * Routed through insertObservable so that observer registration is kept; a non-Observable
     * throws ClassCastException.
     */
    public void add(int index, final Object object) {
        insertObservable(index, (Observable) object);
    }

    public boolean add(final Object object) {
        return addObservable((Observable) object);
    }

    public Object set(int index, final Object object) {
        return replaceObservable(index, (Observable) object);
    }

    public Object remove(int index) {
        Observable oldRef = (Observable) super.remove(index);
        oldRef.deleteObserver(this);
        return oldRef;
    }
}
