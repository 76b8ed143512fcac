/*
 * Runnable, queued on the UI thread, that copies the page's current caption into its label and
 * does nothing once the label is disposed.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.widgets.Label;

public final class StatusLabelUpdater2 implements Runnable {

	private Label statusLabel;

	private AbstractPageView owner;

	StatusLabelUpdater2(AbstractPageView page, Label label) {
		this.owner = page;
		this.statusLabel = label;
	}

	public final void run() {
		if (!this.statusLabel.isDisposed()) {
			this.statusLabel.setText(this.owner.caption);
		}
	}
}
