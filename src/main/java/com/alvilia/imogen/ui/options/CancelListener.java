/*
 * Cancel button handler: a click closes the control panel by disposing its shell, leaving user
 * settings unsaved.
 */
package com.alvilia.imogen.ui.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CancelListener extends SelectionAdapter {
	private ControlPanel panel;

	CancelListener(ControlPanel panel) {
		this.panel = panel;		
	}

	public final void widgetSelected(SelectionEvent e) {
		panel.close();
	}
}
