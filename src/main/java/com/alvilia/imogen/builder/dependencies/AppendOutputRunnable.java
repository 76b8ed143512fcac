/*
 * A Runnable that appends a fixed piece of text to a TextLogWindow's text widget, but only while
 * that widget is not yet disposed.
 */
package com.alvilia.imogen.builder.dependencies;

final class AppendOutputRunnable implements Runnable {
	private TextLogWindow owner;
	private final String text;
	
	AppendOutputRunnable(final TextLogWindow owner, final String text) {
		this.owner = owner;
		this.text = text;
	}
	
	public void run() {
		if (!owner.text.isDisposed())
			owner.text.append(text);
	}
}
