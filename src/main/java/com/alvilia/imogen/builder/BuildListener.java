/*
 * Callbacks a build session uses to pass out output, errors, progress and messages.
 */
package com.alvilia.imogen.builder;

public interface BuildListener {
	void onOutput(String message);
	void onError(String message);
	void onStart(int length);
	void onProgress(int percent);
	void onMessage(String message);
}
