/*
 * A single-method unit of work that callers run through run3.
 */
package com.alvilia.imogen.builder;

public interface Task {
	void run3();
}
