/*
 * Wraps a name with a case-insensitive 64-bit CRC computed once at construction; equals and
 * compareTo look only at that hash, so "Foo" and "FOO" are equal yet keep their own toString.
 */
package com.alvilia.imogen.utils;

/**
 * A hashed string
 */
public final class HashedName implements Comparable
{
    private String name;
    private long hash;
    
    public HashedName(String name)
    {
        this.name = name;
        
        hash = Crc64.updateStringIgnoreCase(0, name);
    }
    
    public final int hashCode()
    {
        // Only the low 32 bits of the hash are used here.
        return (int)hash;
    }
    
    public final String toString()
    {
        return name;
    }
    
    public final boolean equals(Object other)
    {
        if (other == null || !(other instanceof HashedName) || hash != ((HashedName)other).hash)
        {
            return false;
        }
        
        return true;
    }
    
    public final int compareTo(Object other)
    {
        HashedName o = (HashedName)other;
        
        // Ordering follows the signed hash value, not the alphabet.
        if (this.hash < o.hash)
        {
            return -1;
        }
        if (this.hash == o.hash)
        {
            return 0;
        }
        
        return 1;
    }
}
