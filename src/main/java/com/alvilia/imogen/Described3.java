/*
 * Extends Described with one accessor returning a string value.
 */
package com.alvilia.imogen;

public interface Described3 extends Described {
	public String getValue();
}
