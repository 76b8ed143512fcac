/*
 * Build listener that prints each output line to standard output and discards messages, errors,
 * start counts and progress counts.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.builder.BuildListener;

final class ConsoleLogger implements BuildListener {
	
	public final void onMessage(String message) {
	}
	
	public final void onOutput(String line) {
		System.out.println(line);
	}
	
	public final void onError(String message) {
	}
	
	public final void onStart(int totalCount) {
	}
	
	public final void onProgress(int currentCount) {
	}
}
