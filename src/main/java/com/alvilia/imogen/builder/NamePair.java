/*
 * Mutable holder for two strings, both null until set; toString joins them with a comma and space
 * and prints "null" for an unset one.
 */
package com.alvilia.imogen.builder;

/**
* Pairing of two names.
*/
public final class NamePair {
	private String first;
	private String second;
	
	public final void setFirst(final String newfirst) {
		first = newfirst;
	}
	
	public final String getFirst() {
		return first;
	}
	
	public final void setSecond(final String newsecond) {
		second = newsecond;
	}
	
	public final String getSecond() {
		return second;
	}
	
	@Override
	public final String toString() {
		return first + ", " + second;
	}
}
