package com.alvilia.collect;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {

    /**
     * Construct a new instance of this class.
     */
    CaseInsensitiveComparator() {
        super();
    }
    
    /**
     * Compares lower-cased copies, so "ABC" equals "abc"; non-String arguments throw
     * ClassCastException.
     */
    public int compare(final Object a, final Object b) {
        final String stringA = (String)a;
        final String stringB = (String)b;
        return stringA.toLowerCase().compareTo(stringB.toLowerCase());
    }
}
