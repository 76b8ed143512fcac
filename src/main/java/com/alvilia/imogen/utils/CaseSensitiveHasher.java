/*
 * Hashes a string to a 64-bit CRC over its exact characters, case included.
 */
package com.alvilia.imogen.utils;

final class CaseSensitiveHasher implements StringHasher
{
	public final long hash(final String stringToHash)
	{
		return Crc64.updateCrc(181337837L, stringToHash);
	}
}
