/*
 * Changes the wording of a BuildProgressWindow's cancel button when selected. It reads "Cancel" if
 * the close-when-finished checkbox is selected and "Stop" otherwise.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CancelSelectionListener extends SelectionAdapter {
	private BuildProgressWindow owner;
	
	CancelSelectionListener(final BuildProgressWindow owner) {
		this.owner = owner;
	}
	
	public void widgetSelected(final SelectionEvent e) {
		if (owner.closeWhenFinishedButton.getSelection())
			owner.cancelButton.setText("Cancel");
		else
			owner.cancelButton.setText("Stop");
	}
}
