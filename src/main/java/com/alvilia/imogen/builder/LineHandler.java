package com.alvilia.imogen.builder;

public interface LineHandler {
	// Creates a NullLineHandler when the interface is initialised
	boolean initialised = initialise();

	/**
	 * Runs once, when the interface is initialised. The return value exists only so that the field
	 * initialiser makes the call.
	 */
	static boolean initialise() {
		new NullLineHandler();
		return true;
	}

	public abstract void handleLine(String line);
}
