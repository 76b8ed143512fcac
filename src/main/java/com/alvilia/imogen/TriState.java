package com.alvilia.imogen;

/**
 * TriState is three-state boolean. It takes the values TRUE, FALSE and UNKNOWN
 */
public enum TriState
{
	/**
	 * UNKNOWN is declared first, so its ordinal is 0 and it orders before TRUE and FALSE.
	 */
	UNKNOWN, TRUE, FALSE
}
