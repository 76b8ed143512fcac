package com.alvilia.collect;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Set of Comparable elements held in an array. Appends leave it unsorted, and the next lookup,
 * iteration or equality check sorts it first. addIfAbsent is what keeps elements unique.
 */
public final class SortedArraySet implements Iterable, Collection {

    private Comparable[] elements;
    int count;
    private Class componentType;

    private Comparator comparator;
    /**
     * When true, elements[0..count) is ordered by comparator, or by natural order if comparator is
     * null. Binary search relies on this.
     */
    boolean sorted;

    private static final Object[] EMPTY_ARRAY = new Object[0];

    public SortedArraySet(Class componentType) {
        this(componentType, 8);
    }

    public SortedArraySet(Class componentType, int initialCapacity) {
        this.componentType = componentType;
        count = 0;
        sorted = true;
        elements = newArray(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    public SortedArraySet(Class componentType, List list) {
        this.componentType = componentType;
        // List entries are copied as given, including any repeats, and then sorted.
        elements = newArray(list.size());
        count = list.size();
        Iterator<Comparable> it = list.iterator();
        for (int i = 0; i < count; i++) {
            elements[i] = it.next();
        }
        sort();
    }

    public SortedArraySet(Class componentType, Set set) {
        this.componentType = componentType;
        elements = newArray(set.size());
        count = set.size();
        Iterator<Comparable> it = set.iterator();
        for (int i = 0; i < count; i++) {
            elements[i] = it.next();
        }
        sort();
    }

    public final void setComparator(Comparator comparator) {
        this.comparator = comparator;
        sorted = false;
    }

    public final boolean addIfAbsent(Comparable element) {
        if (containsElement(element)) {
            return false;
        } else {
            appendElement(element);
            return true;
        }
    }

    public final void appendElement(Comparable element) {
        // Grows by 16 slots when full, e.g. capacity 8 holding 8 becomes 24.
        if (elements.length <= count) {
            Comparable[] newElements = newArray(count + 16);
            System.arraycopy(elements, 0, newElements, 0, count);
            elements = newElements;
        }
        elements[count++] = element;
        // One element is always in order. Any later append clears the flag, so the next search
        // sorts first.
        sorted = (count == 1);
    }

    /**
     * Shifting the tail down one keeps the remaining order, so sorted is left unchanged. The
     * vacated last slot keeps its old reference.
     */
    public final void removeAt(int index) {
        if (count > 1) {
            System.arraycopy(
                elements, index + 1, elements, index, count - (index + 1));
        }
        --count;
    }

    /**
     * The runtime array type is componentType, so componentType must be a Comparable type for the
     * cast to succeed. Storing an element of another type throws ArrayStoreException.
     */
    private Comparable[] newArray(int capacity) {
        return (Comparable[]) Array.newInstance(componentType, capacity);
    }

    public final boolean containsElement(Comparable element) {
        if (!sorted) {
            sort();
        }
        // Sorting first is required because binarySearch assumes sorted order.
        int result = binarySearch(element);
        if (result >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int size() {
        return count;
    }

    @SuppressWarnings("unchecked")
    private int binarySearch(Comparable element) {
        int low = 0;
        int high = count - 1;

        if (comparator == null) {
            while (low <= high) {
                // Unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                int result = elements[mid].compareTo(element);
                if (result < 0) {
                    low = mid + 1;
                } else if (result > 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
        } else {
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int result = comparator.compare(elements[mid], element);
                if (result < 0) {
                    low = mid + 1;
                } else if (result > 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }

        }
        // A miss encodes the insertion point as -(low + 1), which is always negative, e.g.
        // insertion at 0 gives -1 and at 2 gives -3.
        return -(low + 1);  // key not found.
    }

    @SuppressWarnings("unchecked")
    private void sort() {
        if (count > 0) {
            // Only the used range is sorted; a null comparator means natural ordering.
            Arrays.sort(elements, 0, count, comparator);
        }
        sorted = true;
    }

    public final Iterator iterator() {
        if (!sorted) {
            sort();
        }
        // Sorts now, so the iterator's next() throws ConcurrentModificationException only if an
        // append happens afterwards.
        return new SortedArraySetIterator(this);
    }

    public final Comparable elementAt(final int index) {
        if (index >= 0 && index < count) {
            return elements[index];
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    @Override
    public final String toString() {
        if (count == 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        for (int i = 0; i < count; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(elements[i]);
        }
        sb.append("}");
        return sb.toString();
    }

    public final void addAllFrom(SortedArraySet src) {
        for (int i = 0; i < src.count; i++) {
            // Each addIfAbsent sorts any earlier append before searching. The final sort leaves
            // the set ordered on return.
            addIfAbsent(src.elements[i]);
        }
        if (!sorted) {
            sort();
        }
    }

    public final boolean isEmpty() {
        if (count == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Order-independent, so equal sets hash alike whether or not they are sorted yet.
        int hash = 0;
        for (int i = 0; i < count; i++) {
            hash += elements[i].hashCode();
        }
        return hash;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SortedArraySet)) {
            return false;
        }
        final SortedArraySet that = (SortedArraySet) other;
        // Component types are compared by identity.
        if (that.componentType != this.componentType) {
            return false;
        }

        if (this.size() != that.size()) {
            return false;
        }

        // Both sides must be sorted for the index-by-index comparison, so equals may sort the
        // other set as a side effect.
        if (!sorted) {
            sort();
        }
        if (!that.sorted) {
            that.sort();
        }
        for (int i = 0; i < count; i++) {
            if (!this.elements[i].equals(that.elements[i])) {
                return false;
            }
        }
        return true;
    }
    
    public final boolean addAll(final Collection collection) {
        boolean result = false;
        for (Comparable element : (Collection<Comparable>)collection) {
            result |= addIfAbsent(element);
        }
        return result;
    }

    public final void clear() {
        // Only the count is reset; the array keeps its old references.
        count = 0;
    }

    public final boolean contains(final Object object) {
        // A non-Comparable argument throws ClassCastException.
        return containsElement((Comparable) object);
    }

    public final boolean containsAll(final Collection collection) {
        for (Object object : collection) {
            if (!contains(object)) {
                return false;
            }
        }
        return true;
    }

    public final boolean remove(final Object object) {
        Comparable element = (Comparable) object;
        if (!sorted) {
            sort();
        }
        int result = binarySearch(element);
        if (result >= 0) {
            removeAt(result);
            return true;
        } else {
            return false;
        }
    }

    public final boolean removeAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    public final boolean retainAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    public final Object[] toArray() {
        if (count == 0) {
            // All empty sets return the same shared zero-length array.
            return EMPTY_ARRAY;
        }
        if (!sorted) {
            sort();
        }
        Object[] result = new Object[count];
        System.arraycopy(elements, 0, result, 0, count);
        return result;
    }

    @SuppressWarnings("unchecked")
    public final Object[] toArray(final Object[] array) {
        Object[] result = array;
        // An array that is too small is replaced by a new one of the same component type. A larger
        // one gets null right after the last element.
        if (array.length < count) {
            result = (Object[]) Array.newInstance(
                array.getClass().getComponentType(), count);
        }
        if (!sorted) {
            sort();
        }
        System.arraycopy(elements, 0, result, 0, count);
        if (result.length > count) {
            result[count] = null;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public final boolean add(final Object object) {
        // Returns false when an equal element is already present.
        return addIfAbsent((Comparable) object);
    }
}
