/*
 * Pairs a string with its case-insensitive CRC-64 from Crc64 and bases hashing, equality and
 * ordering on that CRC alone, so "Abc" and "ABC" are equal while toString keeps the original text.
 */
package com.alvilia.imogen.utils;

public final class HashedString implements Comparable
{
	
	public HashedString( final String value )
	{
		this.value = value;
		this.hash = Crc64.updateCrcIgnoreCase( 0, value );
	}
	
	/**
	 * Casts the 64-bit CRC to int, keeping its low 32 bits.
	 */
	public final int hashCode() { return (int)this.hash; }
	public final String toString() { return this.value; }
	public final boolean equals( final Object object )
	{
		if( object != null && ( object instanceof HashedString ) && this.hash == ( (HashedString)object ).hash )
			return true;
		else
			return false;
	}

	/**
	 * Compares the signed CRC values, so the order follows the hash, not the text; any argument
	 * that is not a HashedString fails the cast.
	 */
	public final int compareTo( final Object o )
	{
		final HashedString rhs = (HashedString)o;
		final HashedString lhs = this;
		if( lhs.hash < rhs.hash )
			return -1;
		else if( lhs.hash == rhs.hash )
			return 0;
		else
			return 1;
	}
	
// State
	private String value;
	private long hash;
	
}
