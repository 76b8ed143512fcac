/*
 * Produces random hex strings without leading zeros, so their lengths vary, up to eight digits for
 * an int and sixteen for a long.
 */
package com.alvilia.imogen.utils;

import java.util.Random;

public final class RandomHex
{
	private static Random random = new Random();

	public static String nextIntHex()
	{
		return Integer.toHexString(random.nextInt());
	}

	public static String nextLongHex()
	{
		return Long.toHexString(random.nextLong());
	}
}
