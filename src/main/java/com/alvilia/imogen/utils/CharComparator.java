/*
 * Orders Character objects by their numeric char values, so 'Z' sorts before 'a'.
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class CharComparator implements Comparator
{
	public final int compare(final Object o1, final Object o2)
	{
		final Character c1 = (Character) o1;
		final Character c2 = (Character) o2;
		return c1.compareTo(c2);
	}
}
