package com.alvilia.imogen.error;

/**
 *  Unchecked exception thrown by library functions.
 */
public final class ImogenFailureException extends RuntimeException {
	/**
	 * Unchecked, so library functions need not declare it.
	 */
	public ImogenFailureException(String message) {
		super(message);
	}
}
