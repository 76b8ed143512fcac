/*
 * Something Locatable that also reports a name.
 */
package com.alvilia.imogen;

public interface NamedEntry extends Locatable {
	String getName();
}
