package com.alvilia.imogen.coordinator;

/**
 * Enumeration of the possible results of a request to a slave.
 */
public enum SlaveResult {
	/** Slave ready for another job */
	Ready,

	/** Job ignored by the slave */
	Ignored,

	/** Job done for the current client */
	JobDone,

	/** Job not processed, slave unavailable */
	Unavailable,

	/** Slave is still alive */
	KeepAlive
}
