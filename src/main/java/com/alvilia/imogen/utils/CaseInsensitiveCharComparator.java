/*
 * Orders Character objects by their lowercase forms, so 'a' and 'A' compare equal.
 */
package com.alvilia.imogen.utils;

import java.util.Comparator;

final class CaseInsensitiveCharComparator implements Comparator
{
	public final int compare(final Object o1, final Object o2)
	{
		final Character c1 = (Character) o1;
		final Character c2 = (Character) o2;
		final char lower1 = Character.toLowerCase(c1.charValue());
		final char lower2 = Character.toLowerCase(c2.charValue());
		// Returns only -1, 0 or 1; for example 'B' against 'a' lowercases to 'b' against 'a' and
		// gives 1.
		if (lower1 < lower2)
		{
			return -1;
		}
		else if (lower1 == lower2)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
}
