package com.alvilia.imogen.error;

/**
          *  Thrown when the workspace is locked by another Imogen process.
          */
public final class WorkspaceLockedException extends Exception {
	/**
	 * A checked exception, unlike most build errors here, so callers must handle it.
	 */
	public WorkspaceLockedException(String path) {
		super("Workspace in " + path + " is locked by another Imogen process");
	}
}
