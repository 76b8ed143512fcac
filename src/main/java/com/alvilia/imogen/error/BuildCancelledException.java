package com.alvilia.imogen.error;

/**
          *  Thrown when a build is cancelled.
          */
public final class BuildCancelledException extends RuntimeException {
	/**
	 * Carries a fixed message and no cause.
	 */
	public BuildCancelledException() {
		super("Build cancelled");
	}
}
