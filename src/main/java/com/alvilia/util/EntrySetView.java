package com.alvilia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Live Set view of a SortedArrayMap's entries, in ascending key order. Each entry refers to the
 * map by index, and removals made through the view or its iterator change the map.
 */
final class EntrySetView implements Set {
    final SortedArrayMap entries;

    EntrySetView(SortedArrayMap entries) {
        this.entries = entries;
    }

    public final Iterator iterator() {
        return new ElementIterator(this);
    }

    public final int size() {
        return entries.size();
    }

    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    public final void clear() {
        entries.clear();
    }

    /** True when the entry's key is mapped to an equal value. */
    public final boolean contains(Object o) {
        if (!(o instanceof Map.Entry)) return false;
        Map.Entry e = (Map.Entry) o;
        if (!entries.containsKey(e.getKey())) return false;
        Object v = entries.get(e.getKey());
        return v == null ? e.getValue() == null : v.equals(e.getValue());
    }

    public final boolean remove(Object o) {
        if (!contains(o)) return false;
        entries.remove(((Map.Entry) o).getKey());
        return true;
    }

    public final boolean containsAll(Collection c) {
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (!contains(i.next())) return false;
        }
        return true;
    }

    public final Object[] toArray() {
        Object[] result = new Object[entries.count];
        int n = 0;
        for (Iterator i = iterator(); i.hasNext();) result[n++] = i.next();
        return result;
    }

    public final Object[] toArray(Object[] a) {
        Object[] all = toArray();
        if (a.length < all.length) {
            a = (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), all.length);
        }
        System.arraycopy(all, 0, a, 0, all.length);
        if (a.length > all.length) a[all.length] = null;
        return a;
    }

    /** Entries are added through the map itself, never through this view. */
    public final boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public final boolean removeAll(Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) changed |= remove(i.next());
        return changed;
    }

    public final boolean retainAll(Collection c) {
        boolean changed = false;
        for (Iterator i = iterator(); i.hasNext();) {
            if (!c.contains(i.next())) {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }
}
