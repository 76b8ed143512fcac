/*
 * Hashes a string with Crc64.updateString from a fixed seed, keeping case significant.
 */
package com.alvilia.imogen.utils;

final class CaseSensitiveHasher implements StringHasher
{
    public long hash(String s)
    {
        return Crc64.updateString(181337837, s);
    }
}
