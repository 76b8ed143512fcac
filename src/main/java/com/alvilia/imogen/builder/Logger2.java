package com.alvilia.imogen.builder;

public interface Logger2 {
	/**
	 * Interface fields are constants, so initialize() runs once, when Logger2 is first
	 * initialized.
	 */
	boolean initialized = initialize();
	
	// Loads the no-op implementation when the interface is initialized
	static boolean initialize() {
		new NoOpLogger();
		return true;
	}
	
	public void log(final String str);
}
