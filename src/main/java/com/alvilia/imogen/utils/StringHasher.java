/*
 * Maps a string to a 64-bit hash; each implementation decides whether case counts.
 */
package com.alvilia.imogen.utils;

public interface StringHasher
{
	public abstract long hash(String stringToHash);
}
