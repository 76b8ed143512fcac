/*
 * Returns random ints or longs as unsigned hex without leading zeros, so lengths vary: 255 gives
 * "ff", -1 gives "ffffffff".
 */
package com.alvilia.imogen.utils;

import java.util.Random;

/**
 * Generates random hexadecimal IDs.
 */
public final class RandomIds
{
	private static Random random = new Random();
	
	public static String nextHexInt()
	{
		return Integer.toHexString(random.nextInt());
	}
	
	public static String nextHexLong()
	{
		return Long.toHexString(random.nextLong());
	}
}
