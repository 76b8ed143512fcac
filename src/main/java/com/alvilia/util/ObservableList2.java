/*
 * Holds Observable elements and subscribes itself to each one while it sits in the list,
 * unsubscribing when an element is removed or replaced. The List mutators cast to Observable and
 * route to the AndObserve methods, which pair each superclass change with the matching addObserver
 * or deleteObserver call.
 */
package com.alvilia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ObservableList2 extends ObservableList implements Observer {

    public ObservableList2(final List list) {
        super(list);
    }

    public boolean addAndObserve(final Observable observable) {
        boolean b;
        // Subscribes only when the superclass reports the element was added.
        if (b = super.add(observable)) {
            observable.addObserver(this);
        }
        return b;
    }

    public final void insertAndObserve(final int n, final Observable observable) {
        // Index-based add returns no result, so subscription happens unconditionally before
        // insertion.
        observable.addObserver(this);
        super.add(n, observable);
    }

    public boolean addAll(final Collection collection) {
        boolean b;
        // Subscribes every element of the collection once the superclass reports a change.
        if (b = super.addAll(collection)) {
            final Iterator<Observable> iterator = collection.iterator();
            while (iterator.hasNext()) {
                iterator.next().addObserver(this);
            }
        }
        return b;
    }

    public boolean addAll(final int n, final Collection collection) {
        boolean b;
        if (b = super.addAll(n, collection)) {
            final Iterator<Observable> iterator = collection.iterator();
            while (iterator.hasNext()) {
                iterator.next().addObserver(this);
            }
        }
        return b;
    }

    public void clear() {
        // Unsubscribes every current element before clearing, while they are still reachable
        // through list.
        final Iterator<Observable> iterator = this.list.iterator();
        while (iterator.hasNext()) {
            iterator.next().deleteObserver(this);
        }
        super.clear();
    }

    public boolean remove(final Object o) {
        boolean b;
        // The cast to Observable happens only after a successful removal.
        if (b = super.remove(o)) {
            ((Observable)o).deleteObserver(this);
        }
        return b;
    }

    public boolean removeAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Subscribes the new element, then unsubscribes the element it replaces, unless it is the same
     * one, and returns it.
     */
    public final Observable setAndObserve(final int n, final Observable observable) {
        observable.addObserver(this);
        final Observable previous;
        // Comparing identity avoids deleting the subscription just added when an element replaces
        // itself.
        if ((previous = (Observable) super.set(n, observable)) != observable) {
            previous.deleteObserver(this);
        }
        return previous;
    }

    public void add(final int n, final Object o) {
        this.insertAndObserve(n, (Observable)o);
    }

    public boolean add(final Object o) {
        return this.addAndObserve((Observable)o);
    }

    public Object set(final int n, final Object o) {
        return this.setAndObserve(n, (Observable)o);
    }

    public Object remove(final int n) {
        // Unsubscribes the removed element returned by the superclass.
        final Observable observable;
        (observable = (Observable) super.remove(n)).deleteObserver(this);
        return observable;
    }
}
