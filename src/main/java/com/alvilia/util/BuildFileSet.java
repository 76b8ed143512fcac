/*
 * Keeps a set of Comparable elements in an array created with a given component type, ordered
 * naturally or by an optional Comparator. append writes at the end and leaves the array unsorted;
 * lookups, removal by value, iteration, toArray and equals re-sort first, then use binary search
 * or slot order. addUnique searches before appending, so it never stores an element equal to one
 * already present under the active ordering, and the Collection methods cast to Comparable and
 * delegate to these.
 */
package com.alvilia.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Array-backed set of Comparable, sorted lazily. Only slots below count are live. append clears
 * sorted; searches, iteration and equals sort first.
 */
public class BuildFileSet implements Serializable, Iterable, Collection {


    public BuildFileSet(final Class componentType) {
        this(componentType, 8);
    }

    public BuildFileSet(final Class componentType, final int n) {
        this.componentType = componentType;
        this.count = 0;
        this.sorted = true;
        this.elements = this.newArray(n);
    }

    public BuildFileSet(final Class componentType, final List list) {
        this.componentType = componentType;
        this.elements = this.newArray(list.size());
        this.count = list.size();
        final Iterator iterator = list.iterator();
        for (int i = 0; i < this.count; ++i) {
            this.elements[i] = (Comparable)iterator.next();
        }
        // sort sets sorted to true, which this constructor relies on since it never assigns the
        // flag itself; repeats from the list are kept.
        this.sort();
    }

    public BuildFileSet(final Class componentType, final Set set) {
        this.componentType = componentType;
        this.elements = this.newArray(set.size());
        this.count = set.size();
        final Iterator iterator = set.iterator();
        for (int i = 0; i < this.count; ++i) {
            this.elements[i] = (Comparable)iterator.next();
        }
        // No comparator is set yet, so this sorts by natural order and also sets the sorted flag,
        // as in the List constructor.
        this.sort();
    }

    public final void setComparator(final Comparator comparator) {
        this.comparator = comparator;
        // Forces the next lookup to re-sort, since binarySearch on an array ordered by the
        // previous rule would miss elements.
        this.sorted = false;
    }

    public final boolean addUnique(final Comparable comparable) {
        boolean b;
        // containsElement re-sorts if needed, so the duplicate check holds even after earlier
        // unsorted appends.
        if (this.containsElement(comparable)) {
            b = false;
        }
        else {
            this.append(comparable);
            b = true;
        }
        return b;
    }

    public final void append(final Comparable comparable) {
        // Grows to 16 slots beyond count when full: a full array of 8 is copied into a new one of
        // 24.
        if (this.elements.length <= this.count) {
            final Comparable[] array = this.newArray(this.count + 16);
            System.arraycopy(this.elements, 0, array, 0, this.count);
            this.elements = array;
        }
        this.elements[this.count++] = comparable;
        // A single element is trivially sorted; any later append clears the flag even when it
        // arrives in order, so the next lookup re-sorts.
        this.sorted = (this.count == 1);
    }

    public final boolean removeElement(final Comparable comparable) {
        this.sort();
        int binarySearch;
        if ((binarySearch = this.binarySearch(comparable)) >= 0) {
            this.removeAt(binarySearch);
            binarySearch = 1;
        }
        else {
            binarySearch = 0;
        }
        return binarySearch != 0;
    }

    public final void removeAt(final int n) {
        if (this.count > 1) {
            // Shifts the live slots after n down by one, e.g. count 4 and n 1 moves slots 2 and 3
            // to 1 and 2; with a single element nothing needs moving.
            System.arraycopy(this.elements, n + 1, this.elements, n, this.count - (n + 1));
        }
        --this.count;
    }

    private Comparable[] newArray(final int n) {
        // componentType must be a reference type whose arrays are Comparable arrays, or this cast
        // throws ClassCastException.
        return (Comparable[])Array.newInstance(this.componentType, n);
    }

    public final boolean containsElement(final Comparable comparable) {
        if (!this.sorted) {
            this.sort();
        }
        boolean b;
        if (this.binarySearch(comparable) >= 0) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    public int size() {
        return this.count;
    }

    private int binarySearch(final Comparable comparable) {
        int low = 0;
        int high = this.count - 1;
        if (this.comparator == null) {
            while (low <= high) {
                // + binds tighter than >>>, so this is (high + low) >>> 1; the unsigned shift
                // keeps the midpoint non-negative even if the sum overflows.
                final int mid = high + low >>> 1;
                final int compareTo;
                if ((compareTo = this.elements[mid].compareTo(comparable)) < 0) {
                    low = mid + 1;
                }
                else {
                    if (compareTo <= 0) {
                        return mid;
                    }
                    high = mid - 1;
                }
            }
        }
        else {
            while (low <= high) {
                final int mid = high + low >>> 1;
                final int compare;
                if ((compare = this.comparator.compare(this.elements[mid], comparable)) < 0) {
                    low = mid + 1;
                }
                else {
                    if (compare <= 0) {
                        return mid;
                    }
                    high = mid - 1;
                }
            }
        }
        // Encodes the insertion point as a negative number: searching 5 in {2, 4, 6} ends with low
        // 2 and returns -3.
        return -(low + 1);
    }

    private void sort() {
        if (this.count > 0) {
            // A null comparator makes Arrays.sort use natural ordering; only the live range is
            // sorted.
            Arrays.sort(this.elements, 0, this.count, this.comparator);
        }
        this.sorted = true;
    }

    public Iterator iterator() {
        if (!this.sorted) {
            this.sort();
        }
        // Sorts before handing out the iterator, whose next throws ConcurrentModificationException
        // once a later append clears the flag.
        return new SortedArraySetIterator(this);
    }

    public final Comparable get(final int n) {
        if (n >= 0 && n < this.count) {
            return this.elements[n];
        }
        throw new ArrayIndexOutOfBoundsException(n);
    }

    public String toString() {
        String string;
        if (this.count == 0) {
            string = "{}";
        }
        else {
            final StringBuilder sb;
            (sb = new StringBuilder()).append("{");
            // Prints slots in storage order without sorting, so recent appends may appear out of
            // order.
            for (int i = 0; i < this.count; ++i) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(this.elements[i]);
            }
            sb.append("}");
            string = sb.toString();
        }
        return string;
    }

    public final void addAllSet(final BuildFileSet set) {
        // Reads the other set's live slots directly, in its storage order, adding only elements
        // not already present.
        for (int i = 0; i < set.count; ++i) {
            this.addUnique(set.elements[i]);
        }
        // Restores sorted order when the last addUnique appended and so cleared the flag.
        if (!this.sorted) {
            this.sort();
        }
    }

    public boolean isEmpty() {
        boolean b;
        if (this.count == 0) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    public boolean equals(final Object o) {
        boolean b;
        if (this == o) {
            b = true;
        }
        else if (o == null || !(o instanceof BuildFileSet)) {
            b = false;
        }
        else {
            final BuildFileSet set;
            // Component types are compared by reference, then sizes, before any element is
            // examined.
            if ((set = (BuildFileSet)o).componentType != this.componentType) {
                b = false;
            }
            else if (this.size() != set.size()) {
                b = false;
            }
            else {
                // Sorts both sets as a side effect, so equal contents line up slot by slot for the
                // element equals checks below.
                if (!this.sorted) {
                    this.sort();
                }
                if (!set.sorted) {
                    set.sort();
                }
                for (int i = 0; i < this.count; ++i) {
                    if (!this.elements[i].equals(set.elements[i])) {
                        return false;
                    }
                }
                b = true;
            }
        }
        return b;
    }

    /**
     * Order-independent sum of element hash codes, consistent with equals without sorting.
     */
    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < this.count; ++i) {
            h += this.elements[i].hashCode();
        }
        return h;
    }

    @Override
    public boolean remove(final Object o) {
        return this.removeElement((Comparable) o);
    }

    @Override
    public boolean add(final Object o) {
        return this.addUnique((Comparable) o);
    }

    @Override
    public boolean addAll(final Collection collection) {
        boolean b = false;
        for (final Object next : collection) {
            // The result is true if at least one element was new; repeats inside the collection
            // are added once.
            b |= this.addUnique((Comparable) next);
        }
        return b;
    }

    @Override
    public void clear() {
        // Only resets the live range; later appends overwrite slots from index 0 onward.
        this.count = 0;
    }

    @Override
    public boolean contains(final Object o) {
        return this.containsElement((Comparable) o);
    }

    @Override
    public boolean containsAll(final Collection collection) {
        final Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (!this.contains(iterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean removeAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        Object[] empty;
        if (this.count == 0) {
            empty = BuildFileSet.EMPTY;
        }
        else {
            if (!this.sorted) {
                this.sort();
            }
            empty = new Object[this.count];
            System.arraycopy(this.elements, 0, empty, 0, this.count);
        }
        return empty;
    }

    @Override
    public Object[] toArray(final Object[] a) {
        Object[] array = a;
        if (a.length < this.count) {
            // A too-short array is replaced by a new one of the same component type, sized exactly
            // to count.
            array = (Object[])Array.newInstance(a.getClass().getComponentType(), this.count);
        }
        if (!this.sorted) {
            this.sort();
        }
        System.arraycopy(this.elements, 0, array, 0, this.count);
        // A null follows the last element when the caller's array has room to spare.
        if (array.length > this.count) {
            array[this.count] = null;
        }
        return array;
    }

    public final int compareSets(final BuildFileSet set) {
        int n = 0;
        // Size decides first, e.g. 2 elements against 3 gives -1; equal sizes compare pairwise in
        // current slot order, and the first nonzero compareTo result wins.
        if (this.size() < set.size()) {
            n = -1;
        }
        else if (this.size() > set.size()) {
            n = 1;
        }
        else {
            int i = 0;
            while (i < this.size()) {
                if ((n = this.get(i).compareTo(set.get(i))) != 0) {
                    break;
                }
                ++i;
            }
        }
        return n;
    }

    private static final Object[] EMPTY = new Object[0];
    private Comparable[] elements;
    int count;
    boolean sorted;
    private Class componentType;
    private Comparator comparator;

}
