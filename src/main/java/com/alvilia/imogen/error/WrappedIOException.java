package com.alvilia.imogen.error;

import java.io.IOException;

/**
 *  Checked exception carrying the message of an IOException.
 */
public final class WrappedIOException extends Exception {
	public WrappedIOException(IOException e) {
		// Keeps only the message. The IOException is not kept as the cause.
		super(e.getMessage());
	}
}
