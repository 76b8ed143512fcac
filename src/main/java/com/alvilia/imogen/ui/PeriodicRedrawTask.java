/*
 * Redraws the ticker's control or refreshes its viewer on each run, doing nothing once the page
 * shell is disposed, and refreshes the page's memory gauge when over 500 ms have passed.
 */
package com.alvilia.imogen.ui;

final class PeriodicRedrawTask implements Runnable {

	private RedrawTicker ticker;
	/**
	 * Starts at zero, so the first run always refreshes the memory gauge.
	 */
	private long lastUpdate;

	PeriodicRedrawTask(RedrawTicker ticker) {
		this.ticker = ticker;
	}

	public final void run() {
		if (this.ticker.page.isShellDisposed())
			return;

		if (this.ticker.control != null) {
			this.ticker.control.redraw();
		}
		if (this.ticker.drawable != null) {
			this.ticker.drawable.refresh();
		}

		// Refresh the memory gauge at most every 500 ms
		long curtime = System.currentTimeMillis();
		if (this.lastUpdate + 500L < curtime) {
			this.lastUpdate = curtime;
			this.ticker.page.refreshMemory();
		}
	}
}
