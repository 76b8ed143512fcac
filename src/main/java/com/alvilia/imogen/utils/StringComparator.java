/*
 * Orders String objects by String.compareTo, so uppercase letters sort before lowercase ones.
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class StringComparator implements Comparator
{
	public final int compare(final Object o1, final Object o2)
	{
		final String s1 = (String) o1;
		final String s2 = (String) o2;
		return s1.compareTo(s2);
	}
}
