/*
 * Frees the panel's grey Color once its shell is disposed, because SWT colours are system
 * resources that must be disposed explicitly.
 */
package com.alvilia.imogen.ui.options;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ColorDisposeListener implements DisposeListener {

	private ControlPanel panel;

	ColorDisposeListener(ControlPanel panel) {
		this.panel = panel;
	}

	public final void widgetDisposed(DisposeEvent e) {
		panel.getGreyColor().dispose();		
	}
}
