/*
 * Orders Character objects by their char value, so 'Z' sorts before 'a'; non-Character arguments
 * fail the cast.
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class CharComparator implements Comparator
{
    public int compare(Object object_A, Object object_B)
    {
        Character a = (Character)object_A;
        Character b = (Character)object_B;

        return a.compareTo(b);
    }
}
