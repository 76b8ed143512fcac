/*
 * Orders String objects by String.compareTo, which is case sensitive, so "B" sorts before "a".
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class StringComparator implements Comparator
{
    public int compare(Object object_A, Object object_B)
    {
        String a = (String)object_A;
        String b = (String)object_B;

        return a.compareTo(b);
    }
}
