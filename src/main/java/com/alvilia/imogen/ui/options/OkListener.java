/*
 * OK button handler: a click has the panel save user settings, close its shell and reinitialize
 * global options.
 */
package com.alvilia.imogen.ui.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class OkListener extends SelectionAdapter {
	private ControlPanel panel;

	OkListener(ControlPanel panel) {
		this.panel = panel;
	}

	public final void widgetSelected(SelectionEvent e) {
		panel.accept();
	}	
}
