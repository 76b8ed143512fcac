/*
 * Writes normal text and error text alike as lines to one PrintStream, so errors are not kept
 * apart.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.TextReceiver;

import java.io.PrintStream;

final class PrintStreamLogger implements TextReceiver {
	PrintStreamLogger(BuildStatistics2 pm, PrintStream out) { // BuildStatistics2 is not used
		this.out = out;
	}

	public final void onText(String text) {
		out.println(text);
	}

	public final void onError(String text) {
		out.println(text);
	}

	private final PrintStream out;
}
