/*
 * Orders String objects alphabetically ignoring case, so "abc" and "ABC" compare as equal; both
 * arguments must be Strings.
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class CaseInsensitiveStringComparator implements Comparator
{
	public final int compare(final Object o1, final Object o2)
	{
		final String s1 = (String) o1;
		final String s2 = (String) o2;
		return s1.compareToIgnoreCase(s2);
	}
}
