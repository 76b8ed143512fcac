/*
 * Orders Character objects by their lowercase forms, so 'B' against 'a' compares 'b' with 'a' and
 * returns 1, while 'A' and 'a' return 0.
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class CaseInsensitiveCharComparator implements Comparator
{
    public int compare(Object object_A, Object object_B)
    {
        Character a = (Character)object_A;
        Character b = (Character)object_B;

        char al = Character.toLowerCase(a.charValue());
        char bl = Character.toLowerCase(b.charValue());
        
        if (al < bl) return -1;
        if (al == bl) return 0;

        // object_A > object_B
        return 1;
    }
}
