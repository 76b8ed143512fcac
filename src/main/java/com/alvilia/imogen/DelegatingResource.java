/*
 * A named Resource whose presence, count and file are read from another Resource on every call, so
 * it always reflects the delegate's current state. Updating its timestamp does nothing.
 */
package com.alvilia.imogen;

import java.io.File;

final class DelegatingResource extends Resource {

	private Resource delegate;

	@Override
	public final void updateTimestamp() {
	}

	@Override
	public final boolean isPresent() {
		return this.delegate.isPresent();
	}

	@Override
	public final Long getCount() {
		return this.delegate.getCount();
	}

	@Override
	public final File getFile() {
		return this.delegate.getFile();
	}

	DelegatingResource(final Workspace owner, final Workspace workspace1, final Resource delegate0, final String name0) {
		super(workspace1, name0);
		this.delegate = delegate0;
	}
}
