/*
 * Declares a single no-argument run2 method for work that returns nothing.
 */
package com.alvilia.imogen.utils;

public interface Task
{
	void run2();
}
