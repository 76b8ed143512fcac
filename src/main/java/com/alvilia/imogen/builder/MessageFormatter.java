package com.alvilia.imogen.builder;

import com.alvilia.imogen.Logger2;

/**
 * Utility to generate line messages with the configured format
 */
public abstract class MessageFormatter {

	public abstract String format(String errorText, String filename, int lineIndex);

	/**
	 * Uses the global logging configuration to return an appropriate line formatter.
	 */
	public static MessageFormatter getFormatter() {
		// Reads the global option on every call, so a changed setting takes effect at once. With
		// msErrors set, this returns the ErrorLineFormatter instance.
		return Logger2.getInstance().getOptions().isMsErrors() ? msErrorsFormatter : defaultFormatter;
	}

	public static MessageFormatter getCurrentFormatter() {
		return getFormatterFor(Logger2.getInstance().getOptions().isMsErrors());
	}

	public static MessageFormatter getFormatterFor(boolean msErrors) {
		// With msErrors set, this returns the ErrorLineParser instance, not the one getFormatter
		// returns.
		return msErrors ? msErrorsFormatterAlt : defaultFormatter;
	}

	private static ErrorLineFormatter msErrorsFormatter = new ErrorLineFormatter();
	private static ErrorLineParser msErrorsFormatterAlt = new ErrorLineParser();
	private static DefaultLineFormatter defaultFormatter = new DefaultLineFormatter();
}
