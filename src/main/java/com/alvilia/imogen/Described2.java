/*
 * Declares one method, describe2, which returns a String.
 */
package com.alvilia.imogen;

public interface Described2 {
	String describe2();
}
