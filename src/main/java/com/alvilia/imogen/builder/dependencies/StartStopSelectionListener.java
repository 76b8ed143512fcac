/*
 * Handles the start/stop button of a BuildProgressWindow. If the close-when-finished checkbox is
 * selected or disabled, the window is closed first, and builder.stop() is called in every case.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class StartStopSelectionListener extends SelectionAdapter {
	private BuildProgressWindow owner;
	
	StartStopSelectionListener(final BuildProgressWindow owner) {
		this.owner = owner;
	}

	public void widgetSelected(final SelectionEvent e) {
		if (owner.closeWhenFinishedButton.getSelection() ||
				!owner.closeWhenFinishedButton.getEnabled())
			owner.close();
		owner.builder.stop();
	}
}
