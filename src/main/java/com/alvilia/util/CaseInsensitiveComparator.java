/*
 * Orders Strings by their lower-cased forms, so case-only differences compare equal.
 */
package com.alvilia.util;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {

    public final int compare(final Object o, final Object o2) {
        return ((String)o).toLowerCase().compareTo(((String)o2).toLowerCase());
    }

}
