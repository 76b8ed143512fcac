package com.alvilia.imogen.error;

/**
 *  Exception thrown when a rule cannot be applied.
 */
public class BuildRuleException extends Exception {
	//--------------------------------------------------------------------------------
	// Constructors

	/**
	 *  Basic constructor
	 */
	public BuildRuleException(String text, Exception e) {
		super(text, e);
	}

	/**
	 *  Used for simple messages
	 */
	public BuildRuleException(String message) {
		super(message);
	}

	/**
	 *  Wraps another exception, using its message if it has one
	 */
	public BuildRuleException(Exception e) {
		// Falls back to toString when there is no message, so the text still names the exception
		// class.
		this(e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}

	/**
	 *  Make a derived exception
	 */
	public BuildRuleException(BuildRuleException e, String target) {
		// Appends one context line per target as rules nest. No cause is kept.
		super(e.getMessage() + "\n... whilst invoking rules to build " + target);
	}
}
