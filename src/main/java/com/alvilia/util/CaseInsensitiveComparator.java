package com.alvilia.util;

import java.util.Comparator;

/**
 * Orders Strings by their lowercased forms; non-String arguments throw ClassCastException.
 */
final class CaseInsensitiveComparator implements Comparator {

    public final int compare(final Object o, final Object o2) {
        final String s;
        final String s2;
        return (s = (String)o).toLowerCase().compareTo((s2 = (String)o2).toLowerCase());
    }

}
