/*
 * On disposal, releases the TextLogWindow's foreground colour, background colour and font, which
 * SWT requires to be disposed explicitly.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class OutputDisposeListener implements DisposeListener {
	private TextLogWindow owner;
	
	OutputDisposeListener(final TextLogWindow owner) {
		this.owner = owner;
	}

	public void widgetDisposed(final DisposeEvent e) {
		owner.foreground.dispose();
		owner.background.dispose();
		owner.font.dispose();
	}
}
