/*
 * Read-only view of a located option's name, enabled flag, limit and offset.
 */
package com.alvilia.imogen;

public interface Options2 extends Locatable {
	String getName();

	boolean isEnabled();

	Long getLimit();

	Long getOffset();
}
