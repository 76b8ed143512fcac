package com.alvilia.imogen.error;

import java.io.IOException;

/**
 *  I/O exception raised for a file.
 */
public final class FileAccessException extends IOException {
	/**
	 * The message is just the file name.
	 */
	public FileAccessException(String file) {
		super(file);
	}
}
