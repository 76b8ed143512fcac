package com.alvilia.imogen.utils;

/**
 * Interface for classes that can hash strings.
 */
public interface StringHasher
{
    /**
     * Returns a 64-bit hash of the text.
     */
    public long hash(String text);
}
