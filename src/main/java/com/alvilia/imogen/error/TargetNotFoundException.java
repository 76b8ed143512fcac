package com.alvilia.imogen.error;

/**
 *  Exception thrown when a target name is not found.
 */
public final class TargetNotFoundException extends RuntimeException {
	public TargetNotFoundException(String target) {
		// Quotes the name in the message, e.g. 'foo' was not found.
		super("'" + target + "' was not found");
	}
}
