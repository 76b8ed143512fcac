/*
 * Base for formatters that turn a command, a text and a code into one string; static methods pick
 * one of three shared instances by the MS-errors option.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.Application;

public abstract class OutputFormatter {
	private static StackTraceFormatter stackTraceFormatter = new StackTraceFormatter();
	private static MsOutputFormatter   msFormatter         = new MsOutputFormatter();
	private static PlainOutputFormatter plainFormatter      = new PlainOutputFormatter();

	/**
	 * When the option is on this returns the stack-trace formatter, whereas forCurrentOptions and
	 * forMode(true) return the MS formatter.
	 */
	public static OutputFormatter forCurrentMode() {
		if (Application.getInstance().getOptions().isMsErrors()) {
			return stackTraceFormatter;
		} else {
			return plainFormatter;
		}
	}

	public static OutputFormatter forCurrentOptions() {
		return forMode(Application.getInstance().getOptions().isMsErrors());
	}

	public static OutputFormatter forMode(final boolean ms) {
		if (ms) {
			return msFormatter;
		} else {
			return plainFormatter;
		}
	}

	public abstract String format(final String command, final String text, final int code);
}
