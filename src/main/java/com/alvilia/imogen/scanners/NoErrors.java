/*
 * Error scanner that recognises nothing: every line yields null, through one shared instance.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.builder.BuildError;

public class NoErrors extends ErrorScanner {
	private static final NoErrors instance = new NoErrors();

	private NoErrors() {
	}

	@Override
	public BuildError scan(String message) {
		return null;
	}

	public static ErrorScanner instance() {
		return instance;
	}
}
