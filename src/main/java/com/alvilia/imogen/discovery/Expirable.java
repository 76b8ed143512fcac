package com.alvilia.imogen.discovery;

/**
 * Times are compared with System.currentTimeMillis(), so getLastSeen must use that clock.
 */
public interface Expirable
{
	/** Returns the last system time the device (or socket) was heard. */
	long getLastSeen();

	/** Returns the timeout in milliseconds for this device (or socket); if the timeout
	 * is exceeded expire() is called. */
	long getTimeout();

	/** Expire must not be blocking and should be quick to return! */
	void expire();
};
