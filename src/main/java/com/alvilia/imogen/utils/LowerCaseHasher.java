/*
 * Hashes a string case-insensitively, so "Foo" and "foo" get the same 64-bit value.
 */
package com.alvilia.imogen.utils;

final class LowerCaseHasher implements StringHasher
{
	public final long hash(final String stringToHash)
	{
		return Crc64.updateCrcIgnoreCase(181337837L, stringToHash);
	}
}
