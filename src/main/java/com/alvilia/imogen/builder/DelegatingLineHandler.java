/*
 * Passes each handled line unchanged to a BuildManager's logMessage.
 */
package com.alvilia.imogen.builder;

final class DelegatingLineHandler implements LineHandler {
	DelegatingLineHandler(BuildManager bm) {
		delegate = bm;
	}

	public final void handleLine(String line) {
		delegate.logMessage(line);
	}

	private BuildManager delegate;
}
