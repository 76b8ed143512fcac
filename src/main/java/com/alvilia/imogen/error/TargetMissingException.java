package com.alvilia.imogen.error;

import com.alvilia.imogen.BuildFile;

/**
 *  Exception thrown when a target does not exist and cannot be built.
 */
public final class TargetMissingException extends BuildRuleException {
	public TargetMissingException(String target) {
		super(target + " does not exist and don't know how to build it.");
	}

	/**
	 * Reports the file's full path, reusing the single-name message.
	 */
	public TargetMissingException(BuildFile relativeTo) {
		this(relativeTo.getFullPath());
	}

	/**
	 * The details go on a new line after the standard message.
	 */
	public TargetMissingException(BuildFile relativeTo, String details) {
		super(relativeTo.getFullPath() + " does not exist and don't know how to build it:\n" + details);
	}
}
