/*
 * Holds the maximum and current values written by AbstractPageView and, on the UI thread, pushes
 * them to the page's percentage bar and redraws it.
 */
package com.alvilia.imogen.ui;

final class ProgressUpdater implements Runnable {
	public int current;
	public int maximum;

	private AbstractPageView owner;

	ProgressUpdater(AbstractPageView owner) {
		this.owner = owner;
	}

	public final void run() {
		if (!this.owner.progressBar.isDisposed()) {
			this.owner.progressBar.setTotal(this.maximum);
			this.owner.progressBar.setCurrent(this.current);
			this.owner.progressBar.redraw();
		}
	}
}
