/*
 * Hashes lowercase forms with the same seed as CaseSensitiveHasher, so "Foo" and "foo" hash alike.
 */
package com.alvilia.imogen.utils;

final class CaseInsensitiveHasher implements StringHasher
{
    public long hash(String s)
    {
        return Crc64.updateStringIgnoreCase(181337837, s);
    }
}
