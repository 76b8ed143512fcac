/*
 * A single-method hook that callers invoke through fire(), with no arguments or result.
 */
package com.alvilia.imogen.utils;

public interface Callback
{
	void fire();
}
